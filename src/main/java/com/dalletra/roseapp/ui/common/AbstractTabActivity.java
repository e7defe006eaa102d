package com.dalletra.roseapp.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Tab Activiy基类封装
 * 
 */
public abstract class AbstractTabActivity extends AbstractActivity {

	/** 初始化变量 */
	public abstract void initComponent(Bundle savedInstanceState);

	/** 初始化Intent */
	public abstract void initTabSpecIntents();

	/** 初始化TabSpec */
	public abstract void initTabSpec();

	/**
	 * 初始化Activiy </p> <li>1、初始化组件</li> <li>2、初始化Intent对象</li> <li>3、初始化TabSpec</li>
	 * <li>4、自定义操作</li> <li>5、绑定操作</li>
	 * 
	 * @param savedInstanceState
	 * @param layoutResId
	 */
	public void initActivity(Bundle savedInstanceState, int layoutResId) {
		// Subclasses call this from onCreate in place of super.onCreate; the five hooks below run
		// in the listed order.
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		// The Bundle overload receives the saved state; the no-argument initComponent is left
		// empty and is never called here.
		initComponent(savedInstanceState);
		initTabSpecIntents();
		initTabSpec();
		customOperate();
		bindingOperation();
	}

	/** 自定义的方法 ，如果不需要特殊处理可以忽略 */
	public void customOperate() {
	};

	/** 无参的组件初始化，由initComponent(Bundle)代替 */
	@Override
	public void initComponent() {
	}

	/**
	 * 生成TabSpec的函数
	 * 
	 * @param tabHost
	 * @param tabSpecIndex
	 * @param tabSpecName
	 * @param tabSpecIntent
	 * @return
	 */
	public final TabHost.TabSpec createTabSpec(TabHost tabHost, String tabSpecIndex, int tabSpecName,
			Intent tabSpecIntent) {
		return tabHost.newTabSpec(tabSpecIndex)
				.setIndicator(this.getResources().getString(tabSpecName)).setContent(tabSpecIntent);
	}

	/**
	 * 生成TabSpec的函数
	 * 
	 * @param tabHost
	 * @param tabSpecIndex
	 * @param tabSpecIntent
	 * @return
	 */
	public final TabHost.TabSpec createTabSpec(TabHost tabHost, String tabSpecIndex, Intent tabSpecIntent) {
		// An empty indicator gives a tab with no label, for layouts that draw their own tab
		// headers.
		return tabHost.newTabSpec(tabSpecIndex).setIndicator("").setContent(tabSpecIntent);
	}

}
