/*
 * Lists relationship options as rows with a name and a check mark. The selection state lives in
 * each RelationShipDto's checked flag, which getView reads and getCheckedShip scans.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.dto.RelationShipDto;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;

/**
 * 与学生关系的单选列表
 */
public class ShipBaseAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<RelationShipDto> data;

	public ShipBaseAdapter(Context context, ArrayList<RelationShipDto> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	/** 当前选中的关系，未选中时返回null */
	public RelationShipDto getCheckedShip() {
		// Scans in list order and returns the first checked entry, so if several are checked only
		// the earliest is reported.
		for (RelationShipDto dto : data) {
			if (dto.isChecked()) {
				return dto;
			}
		}
		return null;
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
			convertView = inflater.inflate(R.layout.ship_list_item, null);
		}
		RelationShipDto dto = data.get(position);
		((TextView) convertView.findViewById(R.id.shipName)).setText(dto.getShipName());
		((ImageView) convertView.findViewById(R.id.shipChecked)).setVisibility(dto.isChecked() ? View.VISIBLE
				: View.INVISIBLE);
		return convertView;
	}
}
