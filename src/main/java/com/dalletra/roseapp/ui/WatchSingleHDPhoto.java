package com.dalletra.roseapp.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.BitmapUtil;
import com.dalletra.roseapp.util.DragImageView;

/**
 * 
 * File:     WatchSingleHDPhoto.java
 * 
 * 消息显示页面中的高清图片点击进入查看的界面
 */
public class WatchSingleHDPhoto extends AbstractCommonActivity {

	/**
	 * Stays null until initComponent runs. onCreate uses it right after initActivity.
	 */
	private DragImageView zoomView;

	private int window_height;
	private int window_width;
	private int state_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.dialog_photo_entry);
		String imageUrl = getIntent().getStringExtra("imageUrl");	//原图路径
		// window_width and window_height are set only in initComponent, so it must have run by
		// this point, or both are still 0.
		Bitmap bitmap = BitmapUtil.ReadBitmapWithUrl(this, imageUrl, window_width,window_height);
		zoomView.setImageBitmap(bitmap);
		zoomView.setmActivity(this);
		ViewTreeObserver viewTreeObserver = zoomView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// This listener fires on every layout pass, and 0 means "not measured yet", so the
				// sizes are set once. If frame.top is really 0 (no status bar), the block reruns
				// on each pass with the same result.
				if (state_height == 0) {
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					state_height = frame.top;
					// Height left below the status bar. For example, a 1920 px screen with
					// frame.top 72 gives the view 1848.
					zoomView.setScreen_H(window_height - state_height);
					zoomView.setScreen_W(window_width);
				}
			}
		});
	}

	@Override
	public void initComponent() {
		WindowManager windowManager = getWindowManager();
		// 获取屏幕分辨率对象
		DisplayMetrics outMetrics = new DisplayMetrics();
		// 获取默认显示对象
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		window_height = outMetrics.heightPixels;		//分辨率的高度
		window_width = outMetrics.widthPixels;		//分辨率的宽度
		zoomView = (DragImageView) findViewById(R.id.previewImg);
	}

	@Override
	public void bindingOperation() {
		zoomView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
		// Any finger lift the activity receives closes the viewer, in addition to the click
		// listener on zoomView.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

}
