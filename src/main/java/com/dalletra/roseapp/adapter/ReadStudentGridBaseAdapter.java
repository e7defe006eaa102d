/*
 * Shows an array of names in a grid, one readed_grid_item cell per name; a null array is treated
 * as empty.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.ui.R;

/**
 * 已读/未读人员姓名网格适配器
 */
public class ReadStudentGridBaseAdapter extends BaseAdapter {
	private String[] names;
	private LayoutInflater mInflater;

	public ReadStudentGridBaseAdapter(Context context, String[] names) {
		this.names = names == null ? new String[0] : names;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView nameText;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.readed_grid_item, null);
			nameText = (TextView) convertView.findViewById(R.id.readGridText);
			// The row's only TextView is stored directly as the tag, serving as a one-field view
			// holder for recycled cells.
			convertView.setTag(nameText);
		} else {
			nameText = (TextView) convertView.getTag();
		}
		nameText.setText(names[position]);
		return convertView;
	}
}
