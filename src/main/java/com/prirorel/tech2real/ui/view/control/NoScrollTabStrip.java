/*
 * Builds one equal-width tab per adapter page and keeps the strip and the pager in step both ways.
 * A tab tap moves the pager, unless noScroll is set. A page change, whether by swipe or by a tap,
 * comes back through onPageSelected into select, which recolours the tabs, records currentPosition
 * and triggers a redraw so onDraw moves the underline. setViewPager must run after the pager has
 * its adapter.
 */
package com.prirorel.tech2real.ui.view.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirorel.tech2real.R;

/**
 * A row of tabs, one per page title of the pager's adapter. Tapping a tab shows its page, and the
 * current tab is drawn in theme_color with a line under it. While noScroll is true taps are
 * ignored, so the tabs cannot switch.
 */
public class NoScrollTabStrip extends LinearLayout {
    private ViewPager pager;
    /**
     * Index of the underlined tab. onDraw reads it, and only select writes it.
     */
    private int currentPosition = 0;
    private boolean noScroll = false;
    private Paint indicatorPaint = new Paint();

    public NoScrollTabStrip(Context context) {
        this(context, null);
    }

    public NoScrollTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this line the underline would never be
        // drawn.
        setWillNotDraw(false);
        indicatorPaint.setColor(getResources().getColor(R.color.theme_color));
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            // A null title becomes an empty tab, so that tab still takes its share of the width.
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(15);
            // Each listener needs its own final copy of i; the loop variable itself cannot be
            // captured.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!noScroll) {
                        NoScrollTabStrip.this.pager.setCurrentItem(position);
                    }
                }
            });
            // With width 0 and weight 1, each tab gets an equal share. For example, 4 tabs on a
            // 720 px strip are 180 px each.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the current page straight away, because onPageSelected fires only on later
        // changes.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        currentPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(
                    i == position ? R.color.theme_color : R.color.main_text));
        }
        // Forces onDraw to run again, so the underline follows the new currentPosition.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null when there are no tabs or the index is out of range, and then
        // nothing is drawn.
        View tab = getChildAt(currentPosition);
        if (tab != null) {
            // The line is 2 dp high; at xhdpi (density 2) that is 4 px, drawn at the bottom edge
            // under the tab's horizontal span.
            int lineHeight = (int) (2 * getResources().getDisplayMetrics().density);
            canvas.drawRect(tab.getLeft(), getHeight() - lineHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
