/*
 * Callback interface that receives the wheel together with its previous and new values.
 */
package com.dalletra.roseapp.custom.view.wheel.widget;

/**
 * 订阅Wheel滚动值更新事件
 * 
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
