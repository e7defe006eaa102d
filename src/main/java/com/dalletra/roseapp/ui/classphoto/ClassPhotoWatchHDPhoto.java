/*
 * Shows the picture URLs passed in the launching Intent as swipeable pages in a ViewPager, opening
 * at the requested index. The screen closes on Back, or when a touch that no view consumed ends.
 */
package com.dalletra.roseapp.ui.classphoto;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.classphoto.adapter.ClassPhotoPagerAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

public class ClassPhotoWatchHDPhoto extends  AbstractCommonActivity {
	
	
	private ViewPager viewPagerPhoto;
	private ClassPhotoPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.class_photo_viewpager);
		
		//获取屏幕信息
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		// A missing "position" extra falls back to 0, so the first picture opens.
		int position = getIntent().getIntExtra("position", 0);
		ArrayList<String> picUrls = getIntent().getStringArrayListExtra("picUrls");
		adapter = new ClassPhotoPagerAdapter(this,picUrls,width,position);
		// viewPagerPhoto must already be set by initComponent before this line, or setAdapter
		// throws a NullPointerException.
		viewPagerPhoto.setAdapter(adapter);
		viewPagerPhoto.setCurrentItem(position);
	}

	@Override
	public void initComponent() {
		viewPagerPhoto = (ViewPager)findViewById(R.id.viewPager);
	}

	@Override
	public void bindingOperation() {
	}

	/**
	 * 监听Back键按下事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger lift closes the screen, so a tap ends it while down and move events go
		// to the default handling.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			finish();
		} else { 
			return super.onTouchEvent(event); 
		} 
		return true;
	}
}
