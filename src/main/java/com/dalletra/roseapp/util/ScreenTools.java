/*
 * Wraps the display metrics of a Context's resources; instance() builds a new wrapper on every
 * call.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕工具：像素与dp换算、屏幕宽度
 */
public class ScreenTools {

	private final DisplayMetrics metrics;

	private ScreenTools(Context context) {
		this.metrics = context.getResources().getDisplayMetrics();
	}

	/** 取得当前Context对应的屏幕工具 */
	public static ScreenTools instance(Context context) {
		return new ScreenTools(context);
	}

	/** 像素转dp（四舍五入） */
	public int px2dip(int px) {
		// Adding 0.5 before truncating rounds to nearest: 46px at density 1.5 gives 30.67 + 0.5,
		// so 31.
		return (int) (px / metrics.density + 0.5f);
	}

	/** 屏幕宽度（像素） */
	public int getScreenWidth() {
		return metrics.widthPixels;
	}
}
