/*
 * Backs a grid of local image paths with a checkbox per cell and caps how many can be picked.
 * getView binds each recycled cell to its position, and a tap on the image or the checkbox goes
 * through toggle, which updates the ordered selectItems list, the public count and the hint text.
 * The cap includes pictures chosen before this page: alreadyChosen plus this page's picks may not
 * exceed maxCount. getSelectItems hands callers a copy of the chosen positions.
 */
package com.dalletra.roseapp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.util.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地图片多选网格适配器：通知最多10张，风采（10002/10004）最多1张，勾选时更新张数提示
 */
public class ChildAdapter extends BaseAdapter {
	/** 通知最多可选张数 */
	private static final int MAX_NOTICE = 10;
	/** 风采最多可选张数 */
	private static final int MAX_STYLE = 1;

	private Context context;
	private List<String> list;
	private GridView mGridView;
	private TextView picCount;
	private LayoutInflater mInflater;
	/** 此前已选张数 */
	private int alreadyChosen;
	/** 最多可选张数（含此前已选） */
	private int maxCount;
	/** 已选网格位置，按勾选顺序 */
	private List<Integer> selectItems = new ArrayList<Integer>();
	/** 当前总张数：此前已选加本页勾选 */
	public int count;

	public ChildAdapter(Context context, List<String> list, GridView mGridView,
			TextView picCount, int alreadyChosen, String msgType) {
		this.context = context;
		this.list = list == null ? new ArrayList<String>() : list;
		this.mGridView = mGridView;
		this.picCount = picCount;
		this.alreadyChosen = alreadyChosen;
		this.count = alreadyChosen;
		// msgType 10002 or 10004 allows one picture in total; anything else, null included, allows
		// ten.
		this.maxCount = ("10002".equals(msgType) || "10004".equals(msgType)) ? MAX_STYLE : MAX_NOTICE;
		mInflater = LayoutInflater.from(context);
	}

	public ChildAdapter(Context context, List<String> list, GridView mGridView,
			TextView picCount, int alreadyChosen) {
		this(context, list, mGridView, picCount, alreadyChosen, null);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_item, null);
			holder = new ViewHolder();
			holder.mImageView = (ImageView) convertView.findViewById(R.id.child_image);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 按列宽做成正方形格子
		int columnWidth = mGridView.getColumnWidth();
		if (columnWidth > 0 && holder.mImageView.getLayoutParams() != null) {
			holder.mImageView.getLayoutParams().height = columnWidth;
		}
		// Cells are recycled, so the check state is reset from selectItems on each bind instead of
		// being left over from the previous position.
		holder.mCheckBox.setChecked(selectItems.contains(position));
		View.OnClickListener toggle = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A CheckBox has already flipped itself when onClick runs; setting toggle's result
				// puts it back to unchecked when the cap was hit.
				holder.mCheckBox.setChecked(toggle(position));
			}
		};
		holder.mCheckBox.setOnClickListener(toggle);
		holder.mImageView.setOnClickListener(toggle);
		MyImageLoader.loadImage("file://" + list.get(position), holder.mImageView);
		return convertView;
	}

	/**
	 * 切换某位置的选中状态，超过上限时提示并保持未选，返回切换后的状态
	 */
	private boolean toggle(int position) {
		Integer key = Integer.valueOf(position);
		// Deselecting is checked first, so it works even at the cap; with alreadyChosen 3 and 7
		// ticked here under a cap of 10, 3 + 7 >= 10 refuses an eighth.
		if (selectItems.contains(key)) {
			selectItems.remove(key);
		} else if (alreadyChosen + selectItems.size() >= maxCount) {
			Toast.makeText(context, "最多添加" + maxCount + "张照片!", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			selectItems.add(key);
		}
		count = alreadyChosen + selectItems.size();
		if (picCount != null) {
			picCount.setText("最多添加" + maxCount + "张照片（" + count + "/" + maxCount + "）");
		}
		return selectItems.contains(key);
	}

	/**
	 * 取得已选图片在列表中的位置
	 */
	public List<Integer> getSelectItems() {
		// Positions come in the order they were ticked, as a copy, so callers cannot change the
		// adapter's selection.
		return new ArrayList<Integer>(selectItems);
	}

	static class ViewHolder {
		ImageView mImageView;
		CheckBox mCheckBox;
	}
}
