/*
 * Shows one notice row's image grid from a private copy of the caller's image names, so that
 * clearPath can empty the grid when a list row is reused.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知列表行内的图片网格适配器，行复用时用clearPath清空
 */
public class ClassNoticeGridAdapter extends NoticeDetailBaseAdapter {
	/** 本适配器自己的图片名列表（复制自调用方） */
	private List<String> paths;

	public ClassNoticeGridAdapter(Context context, List<String> data, int width) {
		// Copying means the caller's list is never changed by clearPath; a null list becomes an
		// empty one.
		this(context, width, data == null ? new ArrayList<String>() : new ArrayList<String>(data));
	}

	/**
	 * The private constructor lets the single new list be both handed to the superclass and stored
	 * in this field.
	 */
	private ClassNoticeGridAdapter(Context context, int width, ArrayList<String> paths) {
		super(context, paths, width);
		this.paths = paths;
	}

	/**
	 * 清空图片，网格不再显示上一行的图片
	 */
	public void clearPath() {
		paths.clear();
		notifyDataSetChanged();
	}
}
