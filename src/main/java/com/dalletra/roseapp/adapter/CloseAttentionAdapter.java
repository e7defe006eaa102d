/*
 * Lists classes with a checkbox each and writes each click straight back into the ClassData
 * objects of the list passed in. Nothing is saved here, so the caller must read the same list
 * afterwards to learn the new states.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.R;

import java.util.List;

/**
 * 班级互动开关列表：勾选为开启（isClosed为"1"），直接修改传入的列表
 */
public class CloseAttentionAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<ClassData> data;

	public CloseAttentionAdapter(Context context, List<ClassData> data) {
		this.inflater = LayoutInflater.from(context);
		// The list is kept by reference with no null check, so a null list fails on the first
		// getCount.
		this.data = data;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.close_attention_data_list, null);
		}
		final ClassData classData = data.get(position);
		((TextView) convertView.findViewById(R.id.className)).setText(classData.getClassName());
		final CheckBox openOrCloseButton = (CheckBox) convertView.findViewById(R.id.openOrCloseButton);
		// The old listener is removed before the checked state is restored, so restoring the state
		// cannot reach a listener still tied to the item this view showed before.
		openOrCloseButton.setOnClickListener(null);
		// Only "1" shows as checked; "0", null or any other value shows unchecked.
		openOrCloseButton.setChecked("1".equals(classData.getIsClosed()));
		// A fresh listener per bind captures this row's ClassData, so a reused checkbox writes to
		// the item it now shows.
		openOrCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when onClick runs, so isChecked is the new
				// state.
				classData.setIsClosed(openOrCloseButton.isChecked() ? "1" : "0");
			}
		});
		return convertView;
	}
}
