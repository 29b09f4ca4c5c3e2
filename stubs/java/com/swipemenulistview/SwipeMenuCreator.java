// Stand-in for the SwipeMenuListView library (package com.swipemenulistview), which is not available here: SwipeMenuCreator, called members only.
package com.swipemenulistview;

/**
 * Fills the menu shown behind each swiped row.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
