/*
 * Converts dp to pixels with the display density, adding 0.5 to round: 10 dp at density 1.5 gives
 * 15.5 and then 15.
 */
package com.dalletra.roseapp.util;

import android.content.Context;

/**
 * dp与像素换算
 */
public class DensityUtil {

	/** dp转像素（四舍五入） */
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
