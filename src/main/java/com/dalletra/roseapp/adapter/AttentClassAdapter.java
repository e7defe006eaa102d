/*
 * Shows a list of ClassData rows, each with its class name and an indicator image that is visible
 * only when the row's attended value is 1. Each inflated item view keeps a ViewHolder in its tag,
 * so findViewById runs only for new views and recycled views reuse the stored references.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注分类
 */
public class AttentClassAdapter extends BaseAdapter {
	private Context context;
	private List<ClassData> data;
	private LayoutInflater mIfInflater;
	
	public AttentClassAdapter(Context context) {
		super();
		this.context = context;
		data = new ArrayList<ClassData>();
		mIfInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so it must not be null: getCount and getView
	 * read it directly.
	 */
	public void setData(List<ClassData> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mIfInflater.inflate(R.layout.attent_class_item,
					null);
			holder.attentClass = (TextView) convertView
					.findViewById(R.id.attentClass);
			holder.attentIndicate = (ImageView) convertView
					.findViewById(R.id.attentIndicate);
			convertView.setTag(holder);
		} else {
			// A recycled view got its holder as a tag in the inflate branch above, so this cast
			// gets back the same holder.
			holder = (ViewHolder) convertView.getTag();
		}
		ClassData cdata = data.get(index);
		holder.attentClass.setText(cdata.getClassName());
		// Only the value 1 shows the indicator. Zero or any other value sets GONE, which also
		// frees the image's layout space.
		if (cdata.getAttented() == 1) {
			holder.attentIndicate.setVisibility(View.VISIBLE);
		} else {
			holder.attentIndicate.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView attentClass;
		ImageView attentIndicate;
	}
}
