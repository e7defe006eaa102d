/*
 * Shows one expandable row per class, each with a header button, a select-all checkbox and a grid
 * of that class's users served by its own NoticeClassSelectGridBaseAdapter. getView binds a row,
 * builds a fresh grid adapter for it and records it in gridAdapters by position. The header click
 * and the checkbox both expand the grid and show the shared confirm view passed in as certain, and
 * collapsing hides it again. Callers set the list with setData and read it back through
 * getAllClass.
 */
package com.dalletra.roseapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.ClassUserDto;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 发通知按记录选择收信人列表数据适配器
 */
public class ClassSendNoticeBaseAdapter extends BaseAdapter {

	/**
	 * Holds the three views of one class row; it is stored as the row's tag and also as the tag of
	 * the button and checkbox, so listeners can recover their row from the clicked view.
	 */
	class ViewHolder {
		// 班级组名
		public Button className;
		// 全选按钮
		public CheckBox checkAll;
		// 班级学生名称
		public NoScrollGridView stuNameList;
	}

	/**
	 * Class list shown, one row per entry; setData replaces it and getAllClass returns this same
	 * list.
	 */
	private ArrayList<ClassData> data = new ArrayList<ClassData>();
	/** 选中学生 */
	private HashSet<ClassUserDto> accepters = new HashSet<ClassUserDto>();

	/**
	 * Overwritten on every bind, so it always holds the users of the row bound most recently.
	 */
	private List<ClassUserDto> classUserDtoData;
	private ArrayList<ClassUserDto> classUsers = new ArrayList<ClassUserDto>();
	private LayoutInflater mInflater;
	private Context context;
	// 选择按钮
	private TextView certain;

	/**
	 * Grid adapter last built for each row position; each bind of a position replaces its entry.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, NoticeClassSelectGridBaseAdapter> gridAdapters;

	@SuppressLint("UseSparseArrays")
	public ClassSendNoticeBaseAdapter(Context context, TextView certain) {

		this.context = context;
		this.certain = certain;
		this.gridAdapters = new HashMap<Integer, NoticeClassSelectGridBaseAdapter>();
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list is stored as given, with no notifyDataSetChanged call, so the caller must trigger
	 * the refresh.
	 */
	public void setData(ArrayList<ClassData> data) {
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final NoticeClassSelectGridBaseAdapter adapter;
		// Inflation and view lookups happen only for a new row; recycled rows reuse the holder
		// kept in their tag.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.notice_class_select_item,
					null);
			holder.className = (Button) convertView
					.findViewById(R.id.className);
			holder.checkAll = (CheckBox) convertView
					.findViewById(R.id.selectAll);
			holder.stuNameList = (NoScrollGridView) convertView
					.findViewById(R.id.studentList);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ClassData classInfo = data.get(position);
		holder.className.setText(classInfo.getClassName());

		try {
			// The listeners below receive only the clicked view, so these tags are how they reach
			// the row's other views.
			holder.checkAll.setTag(holder);
			holder.className.setTag(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}

		classUserDtoData = classInfo.getClassUser();

		// A new grid adapter is built on every bind, so the grid's state starts over from the
		// class's user list each time the row is bound.
		adapter = new NoticeClassSelectGridBaseAdapter(context,
				classUserDtoData);
		gridAdapters.put(position, adapter);
		holder.stuNameList.setAdapter(adapter);

		// Toggles by current visibility: a hidden grid is shown with the up arrow, a shown one is
		// hidden with the down arrow. Because certain is one view shared by all rows, collapsing
		// any row hides it for every row.
		holder.className.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				if (!holder.stuNameList.isShown()) {

					// setCompoundDrawables draws using the drawable's bounds, so they are set to
					// its intrinsic size first.
					Drawable drawImage = context.getResources().getDrawable(
							R.drawable.select_up);
					drawImage.setBounds(0, 0,
							drawImage.getIntrinsicWidth(),
							drawImage.getIntrinsicHeight());
					holder.className.setCompoundDrawables(null, null,
							drawImage, null);

					holder.stuNameList.setVisibility(View.VISIBLE);
					certain.setVisibility(View.VISIBLE);

				} else {

					Drawable drawImage = context.getResources().getDrawable(
							R.drawable.select_down);
					drawImage.setBounds(0, 0,
							drawImage.getIntrinsicWidth(),
							drawImage.getIntrinsicHeight());
					holder.className.setCompoundDrawables(null, null,
							drawImage, null);

					holder.stuNameList.setVisibility(View.GONE);
					certain.setVisibility(View.GONE);
				}
			}

		});

		// The listener is replaced on every bind, so the adapter it captures is the one built in
		// this same getView call for this row.
		holder.checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ViewHolder holder = (ViewHolder) buttonView.getTag();
				// Checking selects every user in the grid and expands the row exactly as the
				// header click does.
				if (isChecked) {
					holder.stuNameList.setVisibility(View.VISIBLE);
					adapter.setAllSelect(true);
					certain.setVisibility(View.VISIBLE);

					Drawable drawImage = context.getResources().getDrawable(
							R.drawable.select_up);
					drawImage.setBounds(0, 0,
							drawImage.getIntrinsicWidth(),
							drawImage.getIntrinsicHeight());
					holder.className.setCompoundDrawables(null, null,
							drawImage, null);

					holder.stuNameList.setVisibility(View.VISIBLE);
					certain.setVisibility(View.VISIBLE);

				} else {
					// Unchecking clears the class's selection, even in a grid adapter made
					// after the box was checked.
					adapter.setAllSelect(false);
				}

			}

		});
		return convertView;
	}

	public ArrayList<ClassData> getAllClass() {

		return this.data;
	}
}
