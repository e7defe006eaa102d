/*
 * Fills each contact-book class or group row with its name and an "(public/total)" count taken
 * from one ClassData. Rows reuse views through a holder stored as the view's tag, so each bind
 * sets every field again.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录班级/组列表适配器：名称及公开电话人数/总人数
 */
public class ClassOrGroupContactsAdapter extends BaseAdapter {
	private List<ClassData> data;
	private LayoutInflater mInflater;

	public ClassOrGroupContactsAdapter(Context context, List<ClassData> data) {
		// A null list becomes empty; a non-null list is kept by reference, so a caller that
		// changes it must then call notifyDataSetChanged.
		this.data = data == null ? new ArrayList<ClassData>() : data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means layout params from the item's root are not
			// applied.
			convertView = mInflater.inflate(R.layout.class_group_list_item, null);
			holder = new ViewHolder();
			holder.className = (TextView) convertView.findViewById(R.id.className);
			holder.classUserNum = (TextView) convertView.findViewById(R.id.classUserNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ClassData dto = data.get(position);
		holder.className.setText(dto.getClassName());
		// 如"(12/40)"：公开电话人数/总人数
		holder.classUserNum.setText("(" + nonNull(dto.getPublicNum()) + "/" + nonNull(dto.getTotalNum()) + ")");
		return convertView;
	}

	/**
	 * Only null is replaced; an empty string is shown as is, giving "(/40)".
	 */
	private static String nonNull(String s) {
		return s == null ? "0" : s;
	}

	static class ViewHolder {
		TextView className;
		TextView classUserNum;
	}
}
