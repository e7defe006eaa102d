/*
 * Wraps out-of-range page indexes back into the adapter's range before handing them to ViewPager,
 * so paging past the last page lands on the first and going below zero lands on the last.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 循环翻页的ViewPager：setCurrentItem超过最后一页时回到第一页，小于0时到最后一页
 */
public class LoopViewPager extends ViewPager {

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item) {
		int wrapped = wrap(item);
		if (wrapped != item) {
			// 越界时直接跳回，不做滑动动画
			super.setCurrentItem(wrapped, false);
		} else {
			super.setCurrentItem(item);
		}
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		int wrapped = wrap(item);
		// Smooth scrolling is kept only when no wrap happened; a wrapped jump is applied
		// instantly.
		super.setCurrentItem(wrapped, smoothScroll && wrapped == item);
	}

	/** 把越界的页码取模回到[0, getCount()) */
	private int wrap(int item) {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count > 0 && (item < 0 || item >= count)) {
			// The double modulo also handles negatives: with 5 pages, 5 becomes 0, 12 becomes 2,
			// and -1 becomes ((-1 % 5) + 5) % 5 = 4.
			return ((item % count) + count) % count;
		}
		// With no adapter or zero pages, the index passes through unchanged.
		return item;
	}
}
