// Stand-in for SwipeMenuListView (baoyz): a ListView whose rows show their menu after a left swipe or a long-press.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;
import java.util.List;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnItemLongClickListener userLongClickListener;
    private final int touchSlop;
    private int openPosition = -1;
    private int downPosition = -1;
    private float downX, downY;
    private boolean swiping;

    public SwipeMenuListView(Context context) { this(context, null); }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A long-press opens the row's menu unless the app's own long-click listener handles it.
        super.setOnItemLongClickListener((parent, view, position, id) -> {
            // Opening the menu on a long-press exists only in this stub; the baoyz library opens a
            // row's menu only by swiping.
            if (userLongClickListener != null && userLongClickListener.onItemLongClick(parent, view, position, id)) return true;
            if (!(view instanceof Row)) return false;
            showMenu(((Row) view).position);
            return true;
        });
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
        showMenu(openPosition);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) { menuItemClickListener = listener; }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) { userLongClickListener = listener; }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = -1;
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    /** Watches every gesture: a mostly horizontal move past the touch slop opens (left) or closes (right) a menu. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swiping = false;
            downX = ev.getX();
            downY = ev.getY();
            downPosition = rowPositionAt(ev.getX(), ev.getY());
        } else if (!swiping && downPosition >= 0 && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            float dx = ev.getX() - downX, dy = ev.getY() - downY;
            // The library slides the row content along with the finger and animates it open or
            // shut; here nothing moves while dragging, and the menu is just shown or hidden once
            // the gesture is recognised.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
                swiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev); // the list must not see this gesture as a tap
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                showMenu(dx < 0 ? downPosition : -1);
            }
        }
        return swiping || super.dispatchTouchEvent(ev);
    }

    private int rowPositionAt(float x, float y) {
        int p = pointToPosition((int) x, (int) y);
        View child = p == INVALID_POSITION ? null : getChildAt(p - getFirstVisiblePosition());
        return child instanceof Row ? ((Row) child).position : -1;
    }

    private void showMenu(int position) {
        openPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Row) ((Row) getChildAt(i)).update();
        }
    }

    /** A list row: the app's view, with the menu laid over its right end (hidden unless that row's menu is open). */
    private final class Row extends FrameLayout {
        int position;
        View content;
        SwipeMenu menu;
        LinearLayout menuView;

        Row(Context context) { super(context); }

        void bind(View newContent, int newPosition) {
            if (newContent != content) {
                if (content != null) removeView(content);
                if (newContent.getParent() instanceof ViewGroup) ((ViewGroup) newContent.getParent()).removeView(newContent);
                content = newContent;
                addView(newContent, 0);
            }
            position = newPosition;
            update();
        }

        void update() {
            if (menuView == null && menuCreator != null) buildMenu();
            if (menuView != null) menuView.setVisibility(position == openPosition ? VISIBLE : GONE);
        }

        private void buildMenu() {
            menu = new SwipeMenu(getContext());
            menuCreator.create(menu);
            menuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                // The library shows each item's icon next to or instead of its title; this stub
                // builds only a title TextView, so icons never appear.
                TextView view = new TextView(getContext());
                view.setText(item.getTitle());
                view.setGravity(Gravity.CENTER);
                view.setTextColor(item.getTitleColor());
                if (item.getTitleSize() > 0) view.setTextSize(item.getTitleSize());
                if (item.getBackground() != null) view.setBackground(item.getBackground());
                view.setOnClickListener(v -> {
                    int clicked = position;
                    showMenu(-1);
                    if (menuItemClickListener != null) menuItemClickListener.onMenuItemClick(clicked, menu, index);
                });
                view.setFocusable(false); // a focusable child would stop the list's own row clicks
                menuView.addView(view, new LinearLayout.LayoutParams(
                        item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            addView(menuView, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }
    }

    /** Passes everything to the app's adapter, wrapping each row view in a Row. */
    private final class RowAdapter implements WrapperListAdapter {
        private final ListAdapter inner;

        RowAdapter(ListAdapter inner) { this.inner = inner; }

        @Override public ListAdapter getWrappedAdapter() { return inner; }
        @Override public boolean areAllItemsEnabled() { return inner.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return inner.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { inner.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { inner.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return inner.getCount(); }
        @Override public Object getItem(int position) { return inner.getItem(position); }
        @Override public long getItemId(int position) { return inner.getItemId(position); }
        @Override public boolean hasStableIds() { return inner.hasStableIds(); }
        @Override public int getItemViewType(int position) { return inner.getItemViewType(position); }
        @Override public int getViewTypeCount() { return inner.getViewTypeCount(); }
        @Override public boolean isEmpty() { return inner.isEmpty(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
            row.bind(inner.getView(position, row.content, parent), position);
            return row;
        }
    }
}
