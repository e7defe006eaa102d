/*
 * Binds a list of card-swipe records to list rows, one row per SwingCardDto showing the student
 * name, date and time. The constructor keeps the caller's list itself, or an empty list for null.
 * getView inflates swipe_card_list_item only for a new row and stores its three TextViews in a
 * ViewHolder tag, so recycled rows are rebound without calling findViewById again.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.dto.SwingCardDto;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 上月刷卡记录列表适配器：学生姓名、刷卡日期、刷卡时间
 */
public class LastMonthSwipeCardAdapter extends BaseAdapter {
	private List<SwingCardDto> data;
	private LayoutInflater mInflater;

	public LastMonthSwipeCardAdapter(Context context, List<SwingCardDto> data) {
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		this.data = data == null ? new ArrayList<SwingCardDto>() : data;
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
			convertView = mInflater.inflate(R.layout.swipe_card_list_item, null);
			holder = new ViewHolder();
			holder.studentName = (TextView) convertView.findViewById(R.id.studentName);
			holder.swipeDate = (TextView) convertView.findViewById(R.id.swipeDate);
			holder.swipeTime = (TextView) convertView.findViewById(R.id.swipeTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SwingCardDto dto = data.get(position);
		// studentName is checked because findViewById yields null when the layout has no
		// studentName view; the date and time views are assumed to be present.
		if (holder.studentName != null) {
			holder.studentName.setText(dto.getStudentName());
		}
		holder.swipeDate.setText(dto.getSwipeDate());
		holder.swipeTime.setText(dto.getSwipeTime());
		return convertView;
	}

	static class ViewHolder {
		TextView studentName;
		TextView swipeDate;
		TextView swipeTime;
	}
}
