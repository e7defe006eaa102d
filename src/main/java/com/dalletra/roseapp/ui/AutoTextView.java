/*
 * A TextView whose String setText slides new text up from one view height below into place over
 * 500 ms.
 */
package com.dalletra.roseapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * 上下滚动的公告文字：每次换成新文字时，新文字从下方滚入
 */
public class AutoTextView extends TextView {

	/** 滚入动画时长(毫秒) */
	private static final int DURATION = 500;

	public AutoTextView(Context context) {
		super(context);
	}

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 滚动显示新的文字，文字没变时不滚动 */
	public void setText(String text) {
		// This overloads setText(CharSequence) rather than overriding it, so only String arguments
		// animate; unchanged or null text does not slide.
		boolean changed = text != null && !text.equals(getText().toString());
		super.setText(text);
		if (changed) {
			TranslateAnimation rollIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f,
					Animation.RELATIVE_TO_SELF, 0);
			rollIn.setDuration(DURATION);
			startAnimation(rollIn);
		}
	}
}
