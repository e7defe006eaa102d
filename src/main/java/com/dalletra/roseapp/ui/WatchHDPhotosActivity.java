package com.dalletra.roseapp.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.EditPreviewPhotoDetailAdapter;
import com.dalletra.roseapp.adapter.NoticeDetailPagerAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;

/**
 * Full-screen pager over a list of image paths. The back key or a finger lift that no child view
 * consumes closes it.
 */
public class WatchHDPhotosActivity extends AbstractCommonActivity {
	private ViewPager photoPager;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.hdphoto_watch);
		// Callers must start this with extras. getExtras() returns null when none were put, and
		// the next line would then throw.
		Bundle bundle = this.getIntent().getExtras();
		ArrayList<String> list = bundle.getStringArrayList("imageList");
		int currentItem = bundle.getInt("currentItem");
		// Any non-empty "flag" extra selects the edit-preview adapter. A missing or empty flag
		// selects the notice adapter. Both get the same list.
		if(CommonTools.isNotEmpty(bundle.getString("flag"))){
			EditPreviewPhotoDetailAdapter pagerAdapter = new EditPreviewPhotoDetailAdapter(this,list);
			photoPager.setAdapter(pagerAdapter);
		}else{
			NoticeDetailPagerAdapter pagerAdapter = new NoticeDetailPagerAdapter(this, list);
			photoPager.setAdapter(pagerAdapter);
		}
		// Must follow setAdapter so the index refers to the new pages. A missing "currentItem"
		// reads as 0.
		photoPager.setCurrentItem(currentItem);
	}

	@Override
	public void initComponent() {
		photoPager = (ViewPager) findViewById(R.id.viewPagerPhotos);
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
		// Any lift that reaches the activity closes the screen.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
}
