/*
 * Reuses the followed-class adapter's rows to list classes by name, treating a null list as empty
 * and hiding each row's indicator after the superclass has bound it.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择班级列表适配器：沿用关注分类的行，只显示班级名称（不显示对勾）
 */
public class InteractionBaseAdapter extends AttentClassAdapter {

	public InteractionBaseAdapter(Context context) {
		super(context);
	}

	/** 列表为null时按空列表处理 */
	@Override
	public void setData(List<ClassData> data) {
		// A null list is replaced before it reaches the superclass, so getCount there finds an
		// empty list.
		super.setData(data == null ? new ArrayList<ClassData>() : data);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View view = super.getView(index, convertView, parent);
		// Hidden on every bind, since a reused row may carry the indicator state the superclass
		// set.
		View indicate = view.findViewById(R.id.attentIndicate);
		if (indicate != null) {
			indicate.setVisibility(View.GONE);
		}
		return view;
	}
}
