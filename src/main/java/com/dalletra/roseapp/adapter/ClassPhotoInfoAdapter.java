/*
 * Shows the class names in the class photo album's side list, with mapping and binding left
 * entirely to SimpleAdapter.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 班级相册侧边栏班级名称列表适配器
 */
public class ClassPhotoInfoAdapter extends SimpleAdapter {

	public ClassPhotoInfoAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
