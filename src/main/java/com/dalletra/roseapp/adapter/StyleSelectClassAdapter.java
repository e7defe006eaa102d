/*
 * Shows a list of classes, each with a checkbox, and keeps accepters as the selection. Two paths
 * keep it in step: getView applies each item's checked flag to the checkbox and to accepters, and
 * the OnChecked listener writes checkbox changes back to the item and to accepters. Each row view
 * owns one listener whose position is reset on every bind.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;

public class StyleSelectClassAdapter extends BaseAdapter {
	
	/**
	 * Replaced by reference in setData without notifying; getClassDatas hands out this same live
	 * list.
	 */
	private ArrayList<ClassData> data = new ArrayList<ClassData>();
	private Context context;
	/**
	 * Only items that have been bound in getView or toggled are added or removed here, so an item
	 * with checked 1 that was never displayed is not in this list.
	 */
	private ArrayList<ClassData> accepters = new ArrayList<ClassData>();
	private LayoutInflater inflater;

	public void setData(ArrayList<ClassData> data) {
		this.data = data;
	}

	public StyleSelectClassAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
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
	
	@SuppressWarnings("unchecked")
	public ArrayList<ClassData> getClassDatas(){
		return data;
		
	}
	public ArrayList<ClassData> getAccepters(){
		return accepters;
		
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
	
		ViewHolder viewHolder = null;
		OnChecked listener;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.style_select_class_item, null);
			
			viewHolder.className = (TextView) convertView.findViewById(R.id.className);
			viewHolder.selected = (CheckBox) convertView.findViewById(R.id.selected);
			
			listener = new OnChecked();
			viewHolder.selected.setOnCheckedChangeListener(listener);
			// The listener is kept under the checkbox id so a recycled row reuses it rather than
			// adding another.
			convertView.setTag(R.id.selected, listener);
			convertView.setTag(viewHolder);
		}else{
			listener = (OnChecked) convertView.getTag(R.id.selected);
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		ClassData classData = data.get(position);
		// The position is updated before setChecked, because setChecked on a recycled row can fire
		// the listener, which writes to data.get(position); a stale position would change the
		// previous item.
		listener.setPosition(position);  
		viewHolder.className.setText(classData.getClassName());
		
		try {
			if(classData.getChecked() == 1){
				viewHolder.selected.setChecked(true);
				// The contains check keeps an item from being added twice when its row is bound
				// again.
				if(!accepters.contains(classData)){
					accepters.add(classData);
				}
			}else{
				viewHolder.selected.setChecked(false);
				if(accepters.contains(classData)){
					accepters.remove(classData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}

	class ViewHolder{
		
		TextView className;
		CheckBox selected;
		
	}
	
	/**
	 * Mirrors a checkbox change into the item's checked flag (1 or 0) and into accepters.
	 */
	class OnChecked implements CompoundButton.OnCheckedChangeListener{
		
		int position;
		
		public void setPosition(int position) {
            this.position = position;
        }

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			ClassData classData = data.get(position);
			try {
				if(isChecked){
					classData.setChecked(1);
					if(!accepters.contains(classData)){
						accepters.add(classData);
					}
				}else{
					classData.setChecked(0);
					if(accepters.contains(classData)){
						accepters.remove(classData);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
}
