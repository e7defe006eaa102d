/*
 * Pages through personal album images at full size using the class photo pager unchanged, passing
 * the URLs and screen width through and fixing the last argument at 0.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;

import com.dalletra.roseapp.ui.classphoto.adapter.ClassPhotoPagerAdapter;

import java.util.ArrayList;

/**
 * 个人相册查看大图的分页适配器，沿用班级相册分页适配器
 */
public class EditPhotoDetailAdapter extends ClassPhotoPagerAdapter {

	public EditPhotoDetailAdapter(Context context, ArrayList<String> picUrls, int screenWidth) {
		super(context, picUrls, screenWidth, 0);
	}
}
