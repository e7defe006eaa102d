/*
 * A bare View subclass with the three standard constructors and no drawing or input handling, so
 * it carries no wheel behaviour itself.
 */
package com.dalletra.roseapp.custom.view.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚轮选择控件；目前只作为OnWheelChangedListener、OnWheelClickedListener、OnWheelScrollListener的参数类型
 */
public class WheelView extends View {

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
