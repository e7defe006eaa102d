/*
 * Stacks a fixed-width menu view under a full-size SlidingMenuView that wraps the content view, so
 * the menu and the content share one RelativeLayout.
 */
package com.gardera.android.common.sliding.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardera.android.common.sliding.view.SlidingMenuView;

public class SlidingMenuLayout extends RelativeLayout {
    /**
     * Width in pixels given to the menu's layout params. It only affects menus added after
     * setMenuViewWidth is called.
     */
    private int menuViewWidth = 200;
	
	private SlidingMenuView mSlidingMenuView;
	private View mMenuView;

	public SlidingMenuLayout(Context context) {
		super(context);
	}

    public SlidingMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingMenuLayout(Context context,AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }
    
    public void setMenuViewWidth(int menuViewWidth) {
        this.menuViewWidth = menuViewWidth;
    }
    
	/**
	 * Order matters: the menu is added first so the later, full-size sliding view draws above it,
	 * and so mMenuView is already set when setContentView hands it on.
	 */
	public void addViews(View menuView, View contentView) {
	    setMenuView(menuView);
	    setContentView(contentView);
	}

	public void setMenuView(View menuView) {
		LayoutParams behindParams = new LayoutParams(menuViewWidth, LayoutParams.MATCH_PARENT);
		addView(menuView, behindParams);
		mMenuView = menuView;
	}

	public void setContentView(View contentView) {
		LayoutParams aboveParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mSlidingMenuView = new SlidingMenuView(this.getContext());
		addView(mSlidingMenuView, aboveParams);
		mSlidingMenuView.setContentView(contentView);
		mSlidingMenuView.invalidate();
		mSlidingMenuView.setMenuView(mMenuView);
	}

	/**
	 * Needs setContentView to have run first, because mSlidingMenuView is only created there.
	 */
	public void showMenuView() {
		mSlidingMenuView.showMenuView();
	}
}
