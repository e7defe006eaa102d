package com.dalletra.roseapp.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * 编辑预览大图分页适配器：图片为本地绝对路径
 */
public class EditPreviewPhotoDetailAdapter extends NoticeDetailPagerAdapter {

	public EditPreviewPhotoDetailAdapter(Context context, ArrayList<String> localPaths) {
		super(context, localPaths);
	}

	@Override
	protected String imageUri(String localPath) {
		return "file://" + localPath;
	}
}
