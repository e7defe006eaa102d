/*
 * Draws the class list for choosing where a notice goes, giving each row the background stored at
 * its position in a static list. Because that list is static, every instance of this adapter and
 * the page that toggles selection all read and write the same entries.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发送范围班级列表适配器：按位置显示班级名称的选中/未选中背景
 */
public class ClassInfoAdapter extends SimpleAdapter {
	/** 各行背景，由页面按位置填充和切换 */
	public static List<Drawable> classBgSelectedList = new ArrayList<Drawable>();

	public ClassInfoAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The row layout must contain this view; if it does not, the row is returned without any
		// background change.
		View background = view.findViewById(R.id.classNameBackground);
		// 复用的行要按本位置的状态重画背景
		if (background != null && position < classBgSelectedList.size()
				&& classBgSelectedList.get(position) != null) {
			Drawable bg = classBgSelectedList.get(position);
			// 每行用各自的Drawable实例，ConstantState不变，页面仍可按它比较选中状态
			Drawable.ConstantState state = bg.getConstantState();
			// If the drawable has no constant state, the shared instance itself is set on the
			// view.
			background.setBackgroundDrawable(state != null ? state.newDrawable() : bg);
		}
		return view;
	}
}
