/*
 * Lists student group names in the group-interaction side list and pop-up, one text view per row
 * filled from GroupInfoDto.getGroupName.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.dto.GroupInfoDto;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生组名称列表适配器（组互动侧边栏及弹出列表）
 */
public class GroupInfoBaseAdapter extends BaseAdapter {
	private List<GroupInfoDto> data;
	private LayoutInflater mInflater;

	public GroupInfoBaseAdapter(Context context, List<GroupInfoDto> data) {
		// A null list becomes empty; a non-null list is kept by reference, so later changes need
		// notifyDataSetChanged.
		this.data = data == null ? new ArrayList<GroupInfoDto>() : data;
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
		ViewHolder viewHolder;
		if (convertView == null) {
			// Reuses the class-circle class row, with the group name written into its class-name
			// view.
			convertView = mInflater.inflate(R.layout.classcircle_class_data_item, null);
			viewHolder = new ViewHolder();
			viewHolder.groupName = (TextView) convertView.findViewById(R.id.ccClassName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The name is set on every bind, since the view may have shown another group.
		viewHolder.groupName.setText(data.get(position).getGroupName());
		return convertView;
	}

	static class ViewHolder {
		TextView groupName;
	}
}
