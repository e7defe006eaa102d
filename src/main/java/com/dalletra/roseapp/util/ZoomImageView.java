package com.dalletra.roseapp.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可缩放的ImageView，实现见 com.gardera.android.common.zoomimage.ZoomImageView
 */
public class ZoomImageView extends com.gardera.android.common.zoomimage.ZoomImageView {

	/**
	 * Adds no behaviour of its own; both constructors pass straight to the superclass.
	 */
	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
