// Stand-in for SwipeMenuListView (baoyz): one menu entry (shown as a TextView at the row's right end).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private String title;
    private int titleSize;
    private int titleColor = Color.BLACK;
    private int width;

    public SwipeMenuItem(Context context) { this.context = context; }

    public void setBackground(Drawable background) { this.background = background; }

    public void setTitle(String title) { this.title = title; }

    public void setTitleSize(int titleSize) { this.titleSize = titleSize; }

    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }

    public void setWidth(int width) { this.width = width; }

    public Drawable getBackground() { return background; }

    public String getTitle() { return title; }

    public int getTitleSize() { return titleSize; }

    public int getTitleColor() { return titleColor; }

    public int getWidth() { return width; }
}
