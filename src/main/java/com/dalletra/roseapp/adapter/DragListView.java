/*
 * List that shows a hidden header when pulled down from its top and asks a listener to load older
 * messages once released. Touch events move a four-state machine (DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH, REFRESHING); changeState is the only place that sets the state and updates
 * the header's padding, arrow, spinner and text. The header is hidden by a negative top padding
 * equal to its measured height. After onRefresh the list stays in REFRESHING and ignores pulls
 * until onRefreshComplete is called.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalletra.roseapp.ui.R;

/**
 * 下拉加载更早消息的ListView：在顶部下拉到头部全部露出后松开，回调OnRefreshLoadingMoreListener.onRefresh()，
 * 加载完成后调用onRefreshComplete()收起头部
 */
public class DragListView extends ListView {

	/** 手指移动距离与头部露出距离之比 */
	private static final int RATIO = 3;
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	/**
	 * Measured once at construction; the header's hidden padding and the release threshold both
	 * use it.
	 */
	private int headContentHeight;
	private int state = DONE;
	/** 本次手势是否从列表顶部开始记录 */
	private boolean isRecording = false;
	private float startY;
	private OnRefreshLoadingMoreListener refreshListener;

	public DragListView(Context context) {
		super(context);
		init(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Passing false attaches the layout params without adding the view, so the header can be
		// measured and then added with addHeaderView.
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		// The height must be known before the first layout, since DONE hides the header with
		// padding equal to it.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// The header row cannot be selected or clicked as a list item.
		addHeaderView(headView, null, false);

		// Both rotations pivot on the arrow's centre and keep their end angle, so the arrow stays
		// flipped between events.
		animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		changeState(DONE);
	}

	/** 先量出头部高度，用于隐藏头部 */
	private static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int heightSpec = p.height > 0 ? MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	/** 列表是否已在最顶部 */
	private boolean isAtTop() {
		// The header row must be first and its top not above the list's top; an empty list counts
		// as at the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A gesture that starts mid-list is not recorded here.
			if (isAtTop()) {
				isRecording = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			// Recording can also start mid-gesture once the list reaches the top, with the pull
			// measured from that point.
			if (!isRecording && isAtTop()) {
				isRecording = true;
				startY = y;
			}
			// While loading, moves scroll normally and the header stays as it is.
			if (isRecording && state != REFRESHING) {
				// With a 60 px header, a 150 px pull gives 50 (PULL_TO_REFRESH, padding -10); a
				// 240 px pull gives 80 (RELEASE_TO_REFRESH, padding +20, so the header grows past
				// its height).
				int offset = (int) ((y - startY) / RATIO);
				if (offset > 0) {
					changeState(offset >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, offset - headContentHeight, 0, 0);
					// Keeps the list at the top while the padding changes, so the pull moves the
					// header rather than scrolling rows.
					setSelection(0);
				} else if (state != DONE) {
					changeState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel is treated like lifting the finger, so a cancelled gesture past the threshold
			// also starts loading.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				changeState(DONE);
			}
			// Each gesture must start recording again from the top.
			isRecording = false;
			break;
		}
		// Every event still goes to ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	/** 切换头部状态 */
	private void changeState(int newState) {
		// The old state decides the animation: the arrow flips only on entering RELEASE_TO_REFRESH
		// and flips back only when RELEASE_TO_REFRESH turns into PULL_TO_REFRESH, so repeated
		// moves in one state do not restart it.
		int oldState = state;
		state = newState;
		switch (newState) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开加载更早的消息");
			if (oldState != RELEASE_TO_REFRESH) {
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(animation);
			}
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉查看更早的消息");
			if (oldState == RELEASE_TO_REFRESH) {
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(reverseAnimation);
			}
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural height while loading.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在加载...");
			break;
		default:
			// Covers DONE: the header is pushed fully above the list and the arrow reset.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉查看更早的消息");
			break;
		}
	}

	/** 加载完成，收起头部 */
	public void onRefreshComplete() {
		// Needed after each onRefresh; without it the state stays REFRESHING and every later pull
		// is ignored.
		changeState(DONE);
	}

	/**
	 * A null listener is allowed; a release then enters REFRESHING with no callback.
	 */
	public void setOnRefreshListener(OnRefreshLoadingMoreListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 下拉加载监听
	 */
	public interface OnRefreshLoadingMoreListener {
		/** 下拉松开后加载更早的数据 */
		void onRefresh();
	}
}
