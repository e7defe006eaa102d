/*
 * Limits the zoomable image's viewport to a screen area. The viewport getters return the smaller
 * of the set size and the view size, or the view size when none is set, and every change of size
 * resets the status to STATUS_INIT.
 */
package com.dalletra.roseapp.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

/**
 * 查看大图用的可拖动、缩放的ImageView；图片限制在屏幕可见区域(去掉状态栏)内显示
 */
public class DragImageView extends ZoomImageView {

	private Activity mActivity;
	/** 可见区域宽度，0表示按控件大小 */
	private int screen_W;
	/** 可见区域高度，0表示按控件大小 */
	private int screen_H;

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 设置所在的Activity，先用它的屏幕分辨率作为可见区域 */
	public void setmActivity(Activity activity) {
		this.mActivity = activity;
		// Display metrics fill the area only when neither side was set, so explicit setScreen_W or
		// setScreen_H values are kept. Example: a 1080×1920 display with a 1080×1776 view gives a
		// 1080×1776 viewport.
		if (mActivity != null && screen_W == 0 && screen_H == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screen_W = dm.widthPixels;
			screen_H = dm.heightPixels;
			setCurrentStatus(STATUS_INIT);
		}
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		setCurrentStatus(STATUS_INIT);
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		setCurrentStatus(STATUS_INIT);
	}

	@Override
	protected int getViewportWidth() {
		return screen_W > 0 ? Math.min(screen_W, getWidth()) : getWidth();
	}

	@Override
	protected int getViewportHeight() {
		return screen_H > 0 ? Math.min(screen_H, getHeight()) : getHeight();
	}
}
