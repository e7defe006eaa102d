/*
 * Popup list of classes that reuses the ClassInfoBaseAdapter rows. The public constructor creates
 * an empty list, passes it to the superclass and keeps it in items.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;

import com.dalletra.roseapp.dto.ClassInfoDto;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级圈切换班级弹出列表适配器：沿用ClassInfoBaseAdapter的行，数据用setData设置
 */
public class PopListViewBaseAdapter extends ClassInfoBaseAdapter {
	private List<ClassInfoDto> items;

	public PopListViewBaseAdapter(Context context) {
		this(context, new ArrayList<ClassInfoDto>());
	}

	private PopListViewBaseAdapter(Context context, List<ClassInfoDto> items) {
		super(items, context);
		this.items = items;
	}

	/** 设置班级列表（复制内容，null为空列表） */
	public void setData(List<ClassInfoDto> data) {
		// The list is changed in place rather than replaced, so the instance given to the
		// superclass stays the one being filled.
		items.clear();
		if (data != null) {
			items.addAll(data);
		}
		notifyDataSetChanged();
	}
}
