package com.dalletra.roseapp.ui.common;

import android.app.Activity;

/**
 * 抽象Activity
 * 
 */
public abstract class AbstractActivity extends Activity {

	/**
	 * 实例化组件
	 */
	public abstract void initComponent();

	/**
	 * 绑定组事件
	 */
	public abstract void bindingOperation();

}
