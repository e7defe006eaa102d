/*
 * Draws an index bar of 27 entries, "#" then A to Z, in equal horizontal bands and reports the
 * entry under the finger. Down and move map the y coordinate to an index. Only a change of index
 * updates choose, shows the letter in a centred popup, calls the listener and redraws. Up or
 * cancel resets choose to -1 and hides the popup. While a letter is chosen the whole bar gets a
 * translucent dark background.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalletra.roseapp.ui.R;

/**
 * 通讯录右侧的#、A-Z字母索引条，按下或滑动时回调所选字母并在屏幕中间弹出该字母
 */
public class BladeView extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnItemClickListener mOnItemClickListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 当前选中的字母序号，-1为未选中 */
	private int choose = -1;
	private PopupWindow mPopupWindow;
	private TextView mPopupText;

	public BladeView(Context context) {
		super(context);
	}

	public BladeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BladeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (choose != -1) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		// Each band is getHeight()/27 pixels, and the baseline sits at band top plus (band + text
		// size)/2. With a 540-pixel bar and 20-pixel text, band 0 has its baseline at 20.
		float singleHeight = (float) getHeight() / LETTERS.length;
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.bladeview_fontsize));
		paint.setFakeBoldText(true);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#ff2f2f2f"));
			float x = getWidth() / 2f - paint.measureText(LETTERS[i]) / 2f;
			float y = singleHeight * i + (singleHeight + paint.getTextSize()) / 2f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight();
		// The touch's fraction of the height times 27: y = 270 on a 540-pixel bar gives 13, which
		// is "M". Indexes outside 0 to 26, such as below the bottom, are ignored, while a small
		// negative y truncates to 0 and selects "#". Zero height gives -1.
		int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : -1;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Comparing with choose makes the listener fire once per letter entered, not on every
			// move event.
			if (index >= 0 && index < LETTERS.length && index != choose) {
				choose = index;
				showPopup(LETTERS[index]);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(LETTERS[index]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			dismissPopup();
			invalidate();
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view after the down event.
		return true;
	}

	/** 屏幕中间显示所选字母 */
	private void showPopup(String letter) {
		// Without a window token the view is not attached and a PopupWindow cannot be shown, so
		// the request is skipped.
		if (getWindowToken() == null) {
			return;
		}
		// The popup and its TextView are built once on first use; later calls only change the
		// text.
		if (mPopupWindow == null) {
			mPopupText = new TextView(getContext());
			mPopupText.setBackgroundColor(Color.GRAY);
			mPopupText.setTextColor(Color.WHITE);
			mPopupText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.bladeview_popup_fontsize));
			mPopupText.setGravity(Gravity.CENTER);
			int size = getResources().getDimensionPixelSize(R.dimen.bladeview_popup_height);
			mPopupWindow = new PopupWindow(mPopupText, size, size);
		}
		mPopupText.setText(letter);
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
		}
	}

	private void dismissPopup() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dismissing on detach keeps the popup from outliving the view's window.
		dismissPopup();
		super.onDetachedFromWindow();
	}

	/**
	 * 字母选中监听
	 */
	public static interface OnItemClickListener {
		void onItemClick(String s);
	}
}
