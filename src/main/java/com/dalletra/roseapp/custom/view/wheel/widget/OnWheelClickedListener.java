/*
 * Callback interface that receives the wheel and the index of the clicked item.
 */
package com.dalletra.roseapp.custom.view.wheel.widget;

/**
 * 订阅Wheel点击事件
 */
public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
