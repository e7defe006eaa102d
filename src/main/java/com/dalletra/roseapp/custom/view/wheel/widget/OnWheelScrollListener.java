package com.dalletra.roseapp.custom.view.wheel.widget;

/**
 * 订阅Wheel手指滚动事件
 * 
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动开始时调用
	 * 
	 * @param wheel
	 *            车轮视图
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 滚动结束时调用
	 * 
	 * @param wheel
	 *            车轮视图
	 */
	void onScrollingFinished(WheelView wheel);
}
