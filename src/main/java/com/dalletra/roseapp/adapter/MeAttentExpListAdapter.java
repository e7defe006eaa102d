/*
 * Expandable list adapter for followed classes and groups: each group header is a TextView showing
 * a title from groupItem, and each group's children come from the matching inner list of itemData.
 * Child rows are not built here. One shared AttentClassAdapter is pointed at the current group's
 * list and asked for the row, so the child layout and binding live entirely in that adapter.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.R;

import java.util.List;

/**
 * 我关注的班/组：分组标题下的子项沿用AttentClassAdapter的行
 */
public class MeAttentExpListAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater inflater;
	private final String[] groupItem;
	private final List<List<ClassData>> itemData;
	private final AttentClassAdapter childAdapter;

	public MeAttentExpListAdapter(Context context, String[] groupItem, List<List<ClassData>> itemData) {
		this.inflater = LayoutInflater.from(context);
		this.groupItem = groupItem;
		this.itemData = itemData;
		this.childAdapter = new AttentClassAdapter(context);
	}

	@Override
	public int getGroupCount() {
		// The group count follows itemData, so groupItem must hold at least as many titles as
		// itemData has lists.
		return itemData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return itemData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupItem[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return itemData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which change when the data shifts, so they are reported as
		// unstable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.attent_group_item, null);
		}
		((TextView) convertView).setText(groupItem[groupPosition]);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// The single child adapter is re-pointed to this group's list on every call, so its data
		// reflects only the group of the row being built.
		childAdapter.setData(itemData.get(groupPosition));
		return childAdapter.getView(childPosition, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
