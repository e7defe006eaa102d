/*
 * Student-group list adapter that only forwards its arguments to ClassInfoAdapter and adds no
 * behaviour of its own.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 发送范围学生组列表适配器：与ClassInfoAdapter相同（共用classBgSelectedList）
 */
public class StudentGroupInfoAdapter extends ClassInfoAdapter {

	public StudentGroupInfoAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
