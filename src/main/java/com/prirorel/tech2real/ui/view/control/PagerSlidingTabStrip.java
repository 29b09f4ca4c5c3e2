/*
 * Builds one tab per adapter page inside a LinearLayout held in a horizontal scroller, so a long
 * row of titles can scroll. A tap moves the pager, and the pager reports back through
 * pageListener, which recolours the tabs and scrolls the chosen one into view. The tabs and the
 * listener are rebuilt on every setViewPager call, which needs the pager to have its adapter
 * already.
 */
package com.prirorel.tech2real.ui.view.control;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirorel.tech2real.R;

/**
 * A scrollable row of tab titles, one per page of the ViewPager. Tapping a tab selects its page;
 * the tab of the current page is drawn in the theme colour.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private LinearLayout tabsContainer;
    private ViewPager pager;

    /**
     * Kept in a field so a later setViewPager can remove this same instance before it adds it
     * again.
     */
    private ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the container to the viewport width when the tabs are narrower than the
        // screen.
        setFillViewport(true);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextSize(15);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Removing before adding means that binding twice leaves a single listener, not two that
        // both fire.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        // The tabs were only just added and have not been laid out, so their left and width are 0
        // here and the scroll goes to 0.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(getResources().getColor(i == position ? R.color.theme_color : R.color.main_text));
            if (i == position) {
                // Scrolls so that one tab's width stays visible to the left of the selected tab.
                // For example, a tab at left 300 and width 100 scrolls to 200, and the first tab
                // scrolls to 0 through max.
                smoothScrollTo(Math.max(0, tab.getLeft() - tab.getWidth()), 0);
            }
        }
    }
}
