/*
 * Shows the interaction page as expandable groups whose children are groups or classes, each row
 * with a red dot for new messages. Group headers come from the constructor; children are set later
 * through setData as one list per group, in group order. A child is red when its own flag is 1 or
 * a per-user SharedPreferences file holds "rednotice"; a group is red when its flag is 1 or any
 * child is red. Rows share one ViewHolder class that attaches itself to the view as a tag.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.GroupItemDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 互动页分组列表适配器：分组为"教师组互动"/"班级互动"，子项为组或班级，带新消息红点
 */
public class InteractionExpListAdapter extends BaseExpandableListAdapter {
	/** 教师组互动分组名称，其子项红点记录前缀为"G"，其余为"C" */
	private static final String TEACHER_GROUP = "教师组互动";

	private Context context;
	private LayoutInflater mInflater;
	private List<GroupItemDto> groups;
	/**
	 * Starts empty, so every group reports zero children until setData is called.
	 */
	private List<List<ClassData>> children = new ArrayList<List<ClassData>>();

	public InteractionExpListAdapter(Context context, ArrayList<GroupItemDto> groups) {
		this.context = context;
		this.groups = groups == null ? new ArrayList<GroupItemDto>() : groups;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * 设置各分组的子项（按分组顺序，复制一份以免后台线程改动）
	 */
	public void setData(ArrayList<ArrayList<ClassData>> itemData) {
		// The outer list is rebuilt and each inner list copied, so later changes to the caller's
		// lists do not affect the rows; null inner lists become empty.
		children = new ArrayList<List<ClassData>>();
		if (itemData != null) {
			for (ArrayList<ClassData> list : itemData) {
				children.add(list == null ? new ArrayList<ClassData>() : new ArrayList<ClassData>(list));
			}
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Groups beyond the child lists given report zero children instead of throwing.
		return groupPosition < children.size() ? children.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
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
		// Ids are plain positions, which shift when data changes, so they are declared unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.interaction_group_item, null);
			holder = new ViewHolder(convertView, R.id.groupItemName);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupItemDto group = groups.get(groupPosition);
		holder.name.setText(group.getGroupItemName());
		// The loop stops at the first red child, so each group bind reads at most as many
		// preference files as it has children.
		boolean red = group.getRed() == 1;
		for (int i = 0; !red && i < getChildrenCount(groupPosition); i++) {
			red = isRed(groupPosition, children.get(groupPosition).get(i));
		}
		holder.showRed(red);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.interaction_item, null);
			holder = new ViewHolder(convertView, R.id.className);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ClassData item = children.get(groupPosition).get(childPosition);
		holder.name.setText(item.getClassName());
		holder.showRed(isRed(groupPosition, item));
		return convertView;
	}

	/**
	 * 子项是否有新消息：推送时写入的"登录名+G/C+id"记录为rednotice，或数据本身标记了红点
	 */
	private boolean isRed(int groupPosition, ClassData item) {
		if (item.getRed() == 1) {
			return true;
		}
		// A child of the teacher group checks a file named login name + "G" + id, others + "C":
		// user "t01" with class 12 reads "t01C12".
		String prefix = TEACHER_GROUP.equals(groups.get(groupPosition).getGroupItemName()) ? "G" : "C";
		SharedPreferences sp = context.getSharedPreferences(
				LoginUserToken.getInstance().getLoginName() + prefix + item.getClassId(), Context.MODE_PRIVATE);
		// A missing file or key gives "", so the dot shows only when "red" is exactly "rednotice".
		return "rednotice".equals(sp.getString("red", ""));
	}

	static class ViewHolder {
		TextView name;
		View red;

		/**
		 * The holder sets itself as the view's tag, which is what getTag returns on reuse; the red
		 * view may be absent, so showRed checks for null.
		 */
		ViewHolder(View view, int nameId) {
			name = (TextView) view.findViewById(nameId);
			red = view.findViewById(R.id.red);
			view.setTag(this);
		}

		void showRed(boolean show) {
			if (red != null) {
				red.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
	}
}
