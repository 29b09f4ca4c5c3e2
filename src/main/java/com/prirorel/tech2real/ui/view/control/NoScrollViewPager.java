/*
 * ViewPager subclass with no changes of its own. It pages by swipe exactly like its base class.
 */
package com.prirorel.tech2real.ui.view.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager used under a NoScrollTabStrip. It pages by swipe like any ViewPager; only the strip's
 * tabs can be locked.
 */
public class NoScrollViewPager extends ViewPager {

    public NoScrollViewPager(Context context) {
        super(context);
    }

    /**
     * Used when the pager is inflated from a layout file.
     */
    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
