/*
 * Draws a header view over the top of the list. It measures and lays out that header itself rather
 * than adding it as a child, and draws it after the rows in dispatchDraw. If the adapter
 * implements PinnedHeaderAdapter, the adapter decides, for each first visible position, whether
 * the header is hidden, shown at the top or being pushed up, and it fills in the header's content.
 * configureHeaderView runs on every layout pass.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题固定在顶部的ListView，下一组的标题到来时把当前标题往上推
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * 提供固定标题状态和内容的适配器
	 */
	public interface PinnedHeaderAdapter {
		/** 不显示固定标题 */
		int PINNED_HEADER_GONE = 0;
		/** 固定标题显示在顶部 */
		int PINNED_HEADER_VISIBLE = 1;
		/** 固定标题正被下一组标题往上推 */
		int PINNED_HEADER_PUSHED_UP = 2;

		/** 第一个可见行为position时固定标题的状态 */
		int getPinnedHeaderState(int position);

		/** 按position所在分组设置固定标题的内容，alpha为0-255 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int MAX_ALPHA = 255;

	/**
	 * Null when the adapter does not implement PinnedHeaderAdapter, which makes
	 * configureHeaderView do nothing.
	 */
	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	/**
	 * Written by configureHeaderView and read by dispatchDraw; it stays false until a state other
	 * than GONE is seen.
	 */
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 设置固定在顶部的标题View */
	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (mHeaderView != null) {
			if (mHeaderView.getLayoutParams() == null) {
				// measureChild reads the header's LayoutParams, so a view with none is given full
				// width and wrapped height here.
				mHeaderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			// The list top gets no fading edge under the header.
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Checked on every setAdapter call, so a later adapter without the interface turns the
		// pinned header logic off.
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header is measured with the list's own specs even though it is never added as a
			// child.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// Placed at the top first; configureHeaderView may then move it up.
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * 按第一个可见行更新固定标题(在OnScrollListener.onScroll中调用)
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}
		switch (mAdapter.getPinnedHeaderState(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			mHeaderViewVisible = false;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
			// Laid out again only when a previous push-up left it offset.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			int y = 0;
			int alpha = MAX_ALPHA;
			// The header moves only while the first row's bottom is above the header's bottom: a
			// header 40 high with the row's bottom at 30 gives y = -10 and alpha = 255*30/40 =
			// 191.
			if (firstView != null && mHeaderViewHeight > 0 && firstView.getBottom() < mHeaderViewHeight) {
				y = firstView.getBottom() - mHeaderViewHeight;
				alpha = MAX_ALPHA * (mHeaderViewHeight + y) / mHeaderViewHeight;
			}
			mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y) {
				// The content is set before the move, and the header slides up by -y pixels along
				// with the outgoing row.
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderViewVisible = true;
			break;
		}
		// Redraws so dispatchDraw picks up the new visibility and position.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			// Drawn after the rows so it covers them; since it is not a child, touch events are
			// not sent to it.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
