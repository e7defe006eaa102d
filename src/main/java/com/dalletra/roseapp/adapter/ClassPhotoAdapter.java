/*
 * Turns a list of path strings into grid cells for an Android AdapterView, with one cell per
 * string. getView inflates a cell only when no recycled view is passed in, and it stores the
 * cell's ImageView in a ViewHolder tag so reused cells skip the lookup.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;

public class ClassPhotoAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<String> remoteRelativePaths;
	private LayoutInflater mInflater;
	class ViewHolder{
		ImageView gridPhoto;
	}
	
	public ClassPhotoAdapter(Context context,ArrayList<String> remoteRelativePaths){
		this.context = context;
		this.remoteRelativePaths = remoteRelativePaths;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return remoteRelativePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return remoteRelativePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to an item only while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_notice_grid_item, null);
			holder.gridPhoto = (ImageView)convertView.findViewById(R.id.grid_image);
			convertView.setTag(holder);
		}else{
			// Reused views got their holder tag when first inflated above, so this cast depends on
			// every cell coming from this method.
			holder = (ViewHolder)convertView.getTag();
		}
		
		String relativePath = remoteRelativePaths.get(position);
		return convertView;
	}

}
