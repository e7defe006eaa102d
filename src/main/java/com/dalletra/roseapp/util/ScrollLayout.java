/*
 * Lays its visible children side by side, each as large as the layout, and pages between them by
 * scrolling its own content horizontally. Touch handling decides when to take over a gesture,
 * follows the finger while dragging, then settles on a page by fling speed or by the nearest page.
 * snapToScreen animates with a Scroller that computeScroll drives frame by frame. mCurScreen is
 * the one page index that layout, touch and both listeners share; on a change the indicator
 * listener hears first, then the data-load listener.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页滑动的布局(类似桌面)，每个子View占一屏
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Raw pixels per second, matched against velocity computed over 1000 ms; a faster release
	 * turns the page wherever it is.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	/**
	 * Obtained on the first touch event and recycled on up or cancel.
	 */
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	/** 当前屏 */
	private int mCurScreen = 0;
	private boolean mIsBeingDragged = false;
	private float mLastMotionX;
	private float mLastMotionY;
	private OnScreenChangeListener onScreenChangeListener;
	private OnScreenChangeListenerDataLoad onScreenChangeListenerDataLoad;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child, GONE ones included, is forced to exactly the layout's size.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// A GONE child takes no slot; the next visible child takes its left edge.
				child.layout(childLeft, 0, childLeft + width, b - t);
				childLeft += width;
			}
		}
		// 子View被移除后当前屏可能越界
		if (mCurScreen > Math.max(0, count - 1)) {
			// E.g. on page 2 of 3 with one page removed, the page becomes 1.
			mCurScreen = Math.max(0, count - 1);
		}
		// While a snap animation runs it is not cut short; otherwise the current page is shown
		// again at the new width.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	/** 当前屏序号 */
	public int getCurScreen() {
		return mCurScreen;
	}

	/** 滑到离当前位置最近的一屏 */
	public void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			// Adding half a width picks the page that is more than half shown: width 480 and
			// scrollX 250 give (250+240)/480 = 1.
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	/** 滑到指定屏 */
	public void snapToScreen(int whichScreen) {
		// Clamped to 0 through childCount-1; with no children this gives 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration in ms is twice the distance, e.g. 480px takes 960 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		}
		// Listeners fire only on a real page change, and at once, before the animation ends.
		boolean changed = mCurScreen != whichScreen;
		mCurScreen = whichScreen;
		invalidate();
		if (changed) {
			if (onScreenChangeListener != null) {
				onScreenChangeListener.onScreenChange(mCurScreen);
			}
			if (onScreenChangeListenerDataLoad != null) {
				onScreenChangeListenerDataLoad.onScreenChange(mCurScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame moves to the scroller's current point and asks for another until
			// computeScrollOffset reports it is done.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A down during an unfinished snap is taken at once, so a moving page can be caught.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			// Taken only after passing the touch slop and moving more sideways than up or down,
			// measured from the down point; vertical gestures stay with children.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
				mIsBeingDragged = true;
				// Restarting from here keeps the first drag step from jumping by the slop
				// distance.
				mLastMotionX = ev.getX();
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
		// Every event returns true, down included, so the rest of the gesture comes here even if
		// no child consumed it.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// A new touch stops a running snap where it is.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left, which scrolls toward later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// 不超出第一屏和最后一屏
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			// E.g. width 480 with 3 pages gives maxX 960, so dragging stops at the first and last
			// pages.
			int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			// Positive velocity means the finger moved right, so the page goes back; negative goes
			// forward.
			int velocityX = (int) mVelocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// After recycle the tracker may be reused elsewhere, so the field is cleared and the
			// next event obtains a new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		return true;
	}

	/** 设置翻屏监听(页码指示用) */
	public void setOnScreenChangeListener(OnScreenChangeListener onScreenChangeListener) {
		this.onScreenChangeListener = onScreenChangeListener;
	}

	/** 设置翻屏监听(数据加载用) */
	public void setOnScreenChangeListenerDataLoad(OnScreenChangeListenerDataLoad onScreenChangeListenerDataLoad) {
		this.onScreenChangeListenerDataLoad = onScreenChangeListenerDataLoad;
	}

	/** 翻屏监听(页码指示用) */
	public interface OnScreenChangeListener {
		void onScreenChange(int currentIndex);
	}

	/** 翻屏监听(数据加载用) */
	public interface OnScreenChangeListenerDataLoad {
		void onScreenChange(int currentIndex);
	}
}
