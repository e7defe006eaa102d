package com.dalletra.roseapp.custom.view.wheel.widget;

/**
 * 滚轮适配器接口
 * 
 */
public interface WheelAdapter {

	/**
	 * 获取条目数量
	 */
	public int getItemsCount();

	/**
	 * 获取条目数据
	 */
	public String getItem(int index);
	
	/**
	 * @return the maximum length of item string
	 */
	int getMaximumLength();
}
