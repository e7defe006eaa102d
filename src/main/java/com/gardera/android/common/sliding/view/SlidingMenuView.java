/*
 * Holds one content view sized to fill it, and reveals a menu by scrolling its own content to
 * negative x, so the content slides right by up to the menu's width. Opening and closing come from
 * a drag or from showMenuView; both end in a Scroller animation that computeScroll drives. The
 * menu view is never added here; only its width is used. A touch left of the content's shifted
 * edge is declined.
 */
package com.gardera.android.common.sliding.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 包着内容View的滑动层：内容向右滑开后露出压在下面的菜单(由SlidingMenuLayout放置)，
 * 可拖动内容或调用showMenuView()打开/关闭
 */
public class SlidingMenuView extends ViewGroup {

	/**
	 * Length of the open and close animation in milliseconds.
	 */
	private static final int DURATION = 300;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private View mContentView;
	private View mMenuView;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mIsBeingDragged = false;

	public SlidingMenuView(Context context) {
		this(context, null);
	}

	public SlidingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 设置内容View(铺满本控件) */
	public void setContentView(View contentView) {
		if (mContentView != null) {
			removeView(mContentView);
		}
		mContentView = contentView;
		// A second call takes the old content out before adding the new one.
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 设置下面的菜单View，它的宽度就是内容可滑开的距离；为null时不能滑动 */
	public void setMenuView(View menuView) {
		mMenuView = menuView;
	}

	/** 菜单宽度 */
	private int getMenuWidth() {
		if (mMenuView == null) {
			return 0;
		}
		// Before layout the width comes from the layout params; MATCH_PARENT or WRAP_CONTENT
		// (negative values) counts as 0, which turns sliding off.
		if (mMenuView.getWidth() > 0) {
			return mMenuView.getWidth();
		}
		LayoutParams lp = mMenuView.getLayoutParams();
		return lp != null && lp.width > 0 ? lp.width : 0;
	}

	/** 菜单是否已打开 */
	private boolean isMenuShowing() {
		// While animating, the destination decides, so a second toggle during an opening animation
		// closes the menu.
		int x = mScroller.isFinished() ? getScrollX() : mScroller.getFinalX();
		return x < 0;
	}

	/** 打开或关闭菜单 */
	public void showMenuView() {
		smoothScrollTo(isMenuShowing() ? 0 : -getMenuWidth());
	}

	private void smoothScrollTo(int x) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		int dx = x - getScrollX();
		if (dx != 0) {
			// Starts from the current offset, so an interrupted animation continues smoothly;
			// computeScroll moves it forward.
			mScroller.startScroll(getScrollX(), 0, dx, 0, DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mContentView != null) {
			mContentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mContentView != null) {
			// The content always sits at 0 and the scroll offset shifts how it is drawn: scrollX
			// -200 draws it 200px to the right.
			mContentView.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no usable menu width nothing is intercepted, so children get every touch.
		if (getMenuWidth() <= 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mIsBeingDragged = false;
			// 菜单打开时点内容部分先收起菜单
			if (isMenuShowing() && ev.getX() >= -getScrollX()) {
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float moved = ev.getX() - mDownX;
			float dx = Math.abs(moved);
			// 菜单关闭时只拦截向右的横向滑动
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY) && (moved > 0 || isMenuShowing())) {
				mIsBeingDragged = true;
				// mLastX restarts here so the drag begins without a jump.
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int menuWidth = getMenuWidth();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 点在已露出的菜单区域时不处理，让下面的菜单接收
			if (menuWidth <= 0 || event.getX() < -getScrollX()) {
				return false;
			}
			mDownX = mLastX = event.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// A finger moving right lowers scrollX and slides the content right; the result is
			// clamped to -menuWidth through 0.
			int newX = (int) (getScrollX() + mLastX - event.getX());
			mLastX = event.getX();
			// E.g. menuWidth 300 keeps scrollX between -300 (open) and 0 (closed).
			scrollTo(Math.max(-menuWidth, Math.min(0, newX)), 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			// Less movement than the touch slop from the down point counts as a tap. After a drag
			// with menuWidth 300, a release at scrollX -160 opens the menu and one at -140 closes
			// it.
			if (Math.abs(event.getX() - mDownX) < mTouchSlop) {
				// 单击内容部分收起菜单
				smoothScrollTo(0);
			} else {
				// 滑开超过一半就打开，否则收起
				smoothScrollTo(-getScrollX() > menuWidth / 2 ? -menuWidth : 0);
			}
			return true;
		}
		// Other actions, such as an extra finger, are consumed and ignored.
		return true;
	}
}
