/*
 * Draws one dot for each child page of a ScrollLayout. Whenever that layout reports a screen
 * change it rebuilds every dot and highlights the current one. The page count is read only when
 * bindScrollViewGroup is called, so the pages must be added first.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalletra.roseapp.ui.R;

/**
 * ScrollLayout的页码指示点，当前页的点高亮
 */
public class PageControlView extends LinearLayout {

	/** 总页数 */
	private int count;

	public PageControlView(Context context) {
		super(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 绑定滚动的布局，按其页数生成指示点并跟随翻屏
	 */
	public void bindScrollViewGroup(ScrollLayout scrollViewGroup) {
		// count is read once, so pages added or removed later show up only after bind is called
		// again.
		count = scrollViewGroup.getChildCount();
		generatePageControl(scrollViewGroup.getCurScreen());
		// This replaces any page-indicator listener already on the layout, since ScrollLayout
		// holds only one.
		scrollViewGroup.setOnScreenChangeListener(new ScrollLayout.OnScreenChangeListener() {
			@Override
			public void onScreenChange(int currentIndex) {
				generatePageControl(currentIndex);
			}
		});
	}

	private void generatePageControl(int currentIndex) {
		removeAllViews();
		// 4dp in pixels, e.g. 8px at density 2.0.
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(i == currentIndex ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			addView(dot, params);
		}
	}
}
