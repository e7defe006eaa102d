/*
 * Binds class info items to list rows that show only the class name, inflating the row layout once
 * and reusing it through a view holder.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassInfoDto;
import com.dalletra.roseapp.ui.R;

import java.util.List;

public class ClassInfoBaseAdapter extends BaseAdapter {

	private List<ClassInfoDto> data;
	private LayoutInflater mInflater;
	private Context context;
	
	public ClassInfoBaseAdapter(List<ClassInfoDto> data, Context context) {
		// The list is kept by reference, so changes to it only appear after notifyDataSetChanged
		// is called.
		this.data = data;
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ClassInfoDto dto = data.get(position);
		
		ViewHolder viewHolder;
		
		// A recycled row already carries its holder as a tag, so only new rows inflate and look up
		// the name view.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.classcircle_class_data_item, null);
			viewHolder = new ViewHolder();
			viewHolder.ccClassName = (TextView)convertView.findViewById(R.id.ccClassName);
            convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Every bind sets the name, replacing any text left from a recycled row.
		viewHolder.ccClassName.setText(dto.className);

		return convertView;

	}
	
	static class ViewHolder {
		TextView ccClassName = null;
	}

}
