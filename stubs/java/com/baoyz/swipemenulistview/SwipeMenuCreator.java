// Stand-in for SwipeMenuListView (baoyz): fills the menu of each row of a SwipeMenuListView.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
