// Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView library): SwipeMenuCreator, called members only.
package com.swipemenulistview;

/**
 * Fills the menu shown behind each swiped row.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
