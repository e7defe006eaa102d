package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.ui.classphoto.adapter.ClassPhotoPagerAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 
 * File: WatchSingleHDPhotoNotice.java
 * 
 * 每个板块所显示消息中点击图片查看并返回
 */

public class WatchSingleHDPhotoNotice extends AbstractCommonActivity implements
		View.OnTouchListener {
	/** 页面适配器 */
	private ClassPhotoPagerAdapter adapter;
	/**
	 * Assigned only in initComponent, which must have run before onCreate calls setAdapter.
	 */
	private ViewPager viewPagerPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.class_photo_viewpager);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int screenwidth = outMetrics.widthPixels;
		// 获取传来的数据
		Intent intent = getIntent();
		// A missing "position" opens the first page.
		int current = intent.getIntExtra("position", 0);
		// 图片路径列表
		ArrayList<String> picUrls = intent.getStringArrayListExtra("picUrls");

		// 创建viewpager适配器并加载到viewpager
		adapter = new ClassPhotoPagerAdapter(this, picUrls, screenwidth,
				current);
		// This adapter also receives the start index. setCurrentItem must still follow setAdapter
		// so the pager actually moves there.
		viewPagerPhoto.setAdapter(adapter);
		// 设置当前页
		viewPagerPhoto.setCurrentItem(current);

	}

	@Override
	public void initComponent() {
		viewPagerPhoto = (ViewPager) findViewById(R.id.viewPager);
	}

	@Override
	public void bindingOperation() {

	}

	/**
	 * 捕获返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 捕获点击事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A finger lift not consumed by the pager closes the screen.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Returns false, so the touch is left to normal handling.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
