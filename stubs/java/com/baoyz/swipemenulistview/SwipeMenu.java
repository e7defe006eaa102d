// Stand-in for SwipeMenuListView (baoyz): the list of items shown when a row is swiped or long-pressed.
package com.baoyz.swipemenulistview;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) { this.context = context; }

    public void addMenuItem(SwipeMenuItem item) { items.add(item); }

    public List<SwipeMenuItem> getMenuItems() { return items; }
}
