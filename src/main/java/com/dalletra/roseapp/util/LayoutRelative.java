/*
 * Lets a RelativeLayout take over horizontal drags from its children and report them to an
 * OnScrollListener. onInterceptTouchEvent starts intercepting once the finger has moved more than
 * the touch slop horizontally and more horizontally than vertically. From then on, onTouchEvent
 * feeds events to a GestureDetector whose onScroll calls doOnScroll, and up or cancel calls
 * doOnRelease. The down event reaches the detector in onInterceptTouchEvent, so it is not fed
 * twice.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * 可横向拖动的RelativeLayout：拦截横向滑动，交给OnScrollListener处理(侧滑菜单用)
 */
public class LayoutRelative extends RelativeLayout {

	private final GestureDetector mGestureDetector;
	private final int mTouchSlop;
	private OnScrollListener mOnScrollListener;
	private float mDownX;
	private float mDownY;
	/** 是否正在横向拖动 */
	private boolean mScrolling = false;

	public LayoutRelative(Context context) {
		this(context, null);
	}

	public LayoutRelative(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mOnScrollListener != null) {
					mOnScrollListener.doOnScroll(e1, e2, distanceX, distanceY);
				}
				return true;
			}
		});
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mScrolling = false;
			// 让手势识别器拿到按下事件，拦截后才能算出滑动距离
			mGestureDetector.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Example: with a touch slop of 16 pixels, a move of 20 across and 10 down starts the
			// drag, while 20 across and 25 down does not.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mScrolling = true;
			}
			break;
		}
		// Once this returns true, the children get ACTION_CANCEL and the rest of the gesture goes
		// to onTouchEvent.
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// 按下事件已在onInterceptTouchEvent中交给手势识别器
		if (action != MotionEvent.ACTION_DOWN) {
			mGestureDetector.onTouchEvent(event);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mScrolling = false;
			if (mOnScrollListener != null) {
				mOnScrollListener.doOnRelease();
			}
		}
		// Returning true also takes touches no child handled, so such gestures still reach the
		// detector and end with doOnRelease.
		return true;
	}

	/**
	 * 滑动监听
	 */
	public interface OnScrollListener {
		/** 横向拖动中，distanceX为正表示向左 */
		void doOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		/** 手指抬起 */
		void doOnRelease();
	}
}
