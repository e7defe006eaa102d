/*
 * Backs an expandable list for picking notice recipients. Each group row shows a class or group
 * name with a select-all button, and each child row shows a non-scrolling grid of that child's
 * users. Each group's select-all state lives in SharedPreferences. Both rendering and clicking
 * reload that state into the shared checkStudent, checkTeacher and groupType fields before reading
 * them. A click on select-all flips every user's check status, adds them to or removes them from
 * accepters, stores the new state and redraws the list.
 */
package com.dalletra.roseapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.ClassUserDto;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知选班级的adapter
 * 
 * */
public class NoticeSelectClassExpAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Group rows. getGroup and the select-all button take their ClassData from this list.
	 */
	private ArrayList<ClassData> groupItem;
	/**
	 * Child data indexed by group position, then child position; each child ClassData supplies the
	 * users for one grid.
	 */
	private ArrayList<ArrayList<ClassData>> childItem;
	/**
	 * Holds the grid adapter most recently built for each group position; getChildView replaces
	 * the entry every time it binds a child.
	 */
	private Map<Integer, NoticeClassSelectGridBaseAdapter> gridAdapters;
	private LayoutInflater inflater;
	/**
	 * Users chosen through the select-all button: selecting appends each checked user, and
	 * clearing removes each of that group's users.
	 */
	private ArrayList<ClassUserDto> accepters = new ArrayList<ClassUserDto>();
	private ExpandableListView classList ;
	/**
	 * Shared by all groups. getGroupOrClassChange overwrites this field and checkStudent with the
	 * values of whichever group was loaded last, so they must be reloaded before each use.
	 */
	private String checkTeacher = "";//是否被选中
	/**
	 * "0" shows the focused icon and "1" the unfocused one; "" (nothing stored yet) shows the
	 * focused icon, as "0" does.
	 */
	private String checkStudent = ""; //是否被选中
	/**
	 * Must be "C" or "G" to pick the preference file suffix; any other value skips every
	 * preference read and write.
	 */
	private String isGrouporClass;
	/**
	 * Loaded only when isGrouporClass is "G". With "C" it stays "", and the select-all button then
	 * checks every user.
	 */
	private String groupType = "";
	@SuppressLint("UseSparseArrays")
	public NoticeSelectClassExpAdapter(Context context, ArrayList<ClassData> groupItem,
			ArrayList<ArrayList<ClassData>> childItem,ExpandableListView classList, String isGrouporClass) {
		this.context = context;
		this.groupItem = groupItem;
		this.childItem = childItem;
		this.classList = classList;
		this.isGrouporClass = isGrouporClass;
		gridAdapters = new HashMap<Integer, NoticeClassSelectGridBaseAdapter>();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return groupItem.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childItem.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupItem.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childItem.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they stay stable only while groupItem and childItem keep
		// their order.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = inflater.inflate(R.layout.notice_select_choose_item, null);
			holder.expendBtn = (TextView) convertView.findViewById(R.id.expendBtn);
			holder.checkAllStudent=(ImageView) convertView.findViewById(R.id.checkAllStudent);
			holder.expendBtn.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
			convertView.setTag(holder);
		}else{
			holder = (GroupHolder) convertView.getTag();
		}
		final ClassData classData = (ClassData) getGroup(groupPosition);
		holder.expendBtn.setText(classData.getClassName());
		// Reloads this group's stored flags before choosing the icon, because the shared fields
		// may still hold another group's values.
		getGroupOrClassChange(classData);
		if(checkStudent.equals("0") || checkStudent.equals("")){
			holder.checkAllStudent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.select_send_class_btn_foucs_new));
		}else if(checkStudent.equals("1")){
			holder.checkAllStudent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.select_send_class_btn_unfoucs_new));
		}
		holder.checkAllStudent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read again at click time, since rows bound after this one may have left their
				// own values in the shared fields.
				getGroupOrClassChange(classData);
				List<ClassUserDto> classUser = classData.getClassUser();
				// A stored "1" means this group is currently all selected, so the press clears it:
				// each user gets status 0 and leaves accepters, and "0" is stored.
				if(checkStudent.equals("1")){
					v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.select_send_class_btn_foucs_new));
					for (int i = 0; i < classUser.size(); i++) {
						classUser.get(i).setCheckStatus(0);
						accepters.remove(classUser.get(i));
					}
					// Redraws the group icons and child grids so they show the new check statuses.
					notifyDataSetChanged();//刷新数据
					if(isGrouporClass.equals("C")){
						// Each class or group has its own preference file, named by its id plus a
						// mode suffix; for id 12 in "C" mode the file is "12CteacherAndstudent".
						SharedPreferences mySharedPreferences = context.getSharedPreferences(classData.getClassId()+"CteacherAndstudent",Context.MODE_PRIVATE); 
						SharedPreferences.Editor editor = mySharedPreferences.edit(); 
						editor.putString("checkStudent","0"); 
						editor.commit(); 
					}else if(isGrouporClass.equals("G")){
						SharedPreferences mySharedPreferences = context.getSharedPreferences(classData.getClassId()+"GteacherAndstudent",Context.MODE_PRIVATE); 
						SharedPreferences.Editor editor = mySharedPreferences.edit(); 
						editor.putString("checkStudent","0"); 
						editor.commit(); 
					}
				}else{
					// Any stored value other than "1", including "", counts as not selected, so
					// the press selects: users get status 1 and join accepters, and "1" is stored.
					v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.select_send_class_btn_unfoucs_new));
					for (int i = 0; i < classUser.size(); i++) {
						String classUserId = classUser.get(i).getClassUser();
						// With groupType "0", only users whose id starts with "q" are checked and
						// added; the others keep their status.
						if("0".equals(groupType)){
							//过滤学生
							if(classUserId.startsWith("q")){
								classUser.get(i).setCheckStatus(1);
								accepters.add(classUser.get(i));
							}
						}else{
							classUser.get(i).setCheckStatus(1);
							accepters.add(classUser.get(i));
						}
						
					}
					notifyDataSetChanged();//刷新数据
					if(isGrouporClass.equals("C")){
						SharedPreferences mySharedPreferences = context.getSharedPreferences(classData.getClassId()+"CteacherAndstudent",Context.MODE_PRIVATE); 
						SharedPreferences.Editor editor = mySharedPreferences.edit(); 
						editor.putString("checkStudent","1"); 
						editor.commit(); 
					}else if(isGrouporClass.equals("G")){
						SharedPreferences mySharedPreferences = context.getSharedPreferences(classData.getClassId()+"GteacherAndstudent",Context.MODE_PRIVATE); 
						SharedPreferences.Editor editor = mySharedPreferences.edit(); 
						editor.putString("checkStudent","1"); 
						editor.commit(); 
					}
				}
				// Static counter raised on every press, whichever branch ran.
				Constant.onclickStudent++;
			}
		});

		// setBounds is needed because setCompoundDrawables draws with the drawable's own bounds.
		// The arrow points down when the group is expanded and left when it is collapsed.
		if (isExpanded) {
			Drawable drawImage = context.getResources().getDrawable(R.drawable.select_down);
			drawImage.setBounds(0, 0, drawImage.getIntrinsicWidth(), drawImage.getIntrinsicHeight());
			holder.expendBtn.setCompoundDrawables(drawImage, null, null, null);
		} else {
			Drawable drawImage = context.getResources().getDrawable(R.drawable.select_left);
			drawImage.setBounds(0, 0, drawImage.getIntrinsicWidth(), drawImage.getIntrinsicHeight());
			holder.expendBtn.setCompoundDrawables(drawImage, null, null, null);
		}
		return convertView;
	}
	
	class GroupHolder {
		//显示班级名字
		TextView expendBtn;
		//全选按钮
		ImageView checkAllStudent;
	}

	/**
	 * Loads checkTeacher, checkStudent and, for "G" only, groupType from the group's preference
	 * file, with "" for any missing key. In any other mode the fields keep their previous values.
	 */
	private void getGroupOrClassChange(final ClassData classData) {
		if(isGrouporClass.equals("C")){
			SharedPreferences reSendSharedPreferences =context.getSharedPreferences(classData.getClassId()+"CteacherAndstudent", Context.MODE_PRIVATE); 
			checkTeacher = reSendSharedPreferences.getString("checkTeacher","") ;
			checkStudent= reSendSharedPreferences.getString("checkStudent","") ;
		}else if(isGrouporClass.equals("G")){
			SharedPreferences reSendSharedPreferences =context.getSharedPreferences(classData.getClassId()+"GteacherAndstudent", Context.MODE_PRIVATE); 
			checkTeacher = reSendSharedPreferences.getString("checkTeacher","") ;
			checkStudent= reSendSharedPreferences.getString("checkStudent","") ;
			groupType = reSendSharedPreferences.getString("groupType","") ;
		}
	}
			    
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder ;
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = inflater.inflate(R.layout.notice_select_child_item,
					null);
			holder.gridView  = (NoScrollGridView) convertView.findViewById(R.id.studentList) ;
			convertView.setTag(holder);
		}else{
			holder = (ChildHolder) convertView.getTag();
		}
		ClassData data = childItem.get(groupPosition).get(childPosition);
		List<ClassUserDto> classUser = data.getClassUser();
			// A fresh grid adapter is built on each bind, so after notifyDataSetChanged the grid
			// shows each user's current checkStatus.
			NoticeClassSelectGridBaseAdapter ga = new NoticeClassSelectGridBaseAdapter(
					this.context, classUser);
			// Keyed by group position only, so when a group has several children, only the last
			// child bound stays in the map.
			gridAdapters.put(groupPosition, ga);
		holder.gridView.setAdapter(ga);
		return convertView;
	}
	class ChildHolder {
		//学生gridview 
		NoScrollGridView gridView ;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Returns the live group list rather than a copy.
	 */
	public ArrayList<ClassData> getAllClass() {
		return groupItem;
	}

}
