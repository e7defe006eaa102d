package com.dalletra.roseapp.custom.view.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮的数据适配器接口
 */
public interface WheelViewAdapter {
	
	/** 获取条目数量 */
	public int getItemsCount();
	
	/** 获取某个条目的视图 */
	public View getItem(int index, View convertView, ViewGroup parent);
	
	/** 获取空条目的视图 */
	public View getEmptyItem(View convertView, ViewGroup parent);
	
	/** 更改数据时注册观察者 */
	public void registerDataSetObserver(DataSetObserver observer);
	
	/** 更改数据时取消注册观察者 */
	public void unregisterDataSetObserver(DataSetObserver observer);
	
}
