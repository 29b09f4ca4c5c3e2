/*
 * Binds ProductFragment's pull-to-refresh list and its empty placeholder from an inflated view
 * with ButterKnife, and reset clears both fields again.
 */
package com.prirorel.tech2real.information;

import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import prirorel.tech2real.R;

public class ProductFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final ProductFragment target, Object source) {
        // findRequiredView fails when the id is absent, so the layout must contain both views.
        target.mainList = (PullToRefreshListView) finder.findRequiredView(source, R.id.mList, "field 'mainList'");
        target.emptyPlaceHold = (LinearLayout) finder.findRequiredView(source, R.id.list_empty, "field 'emptyPlaceHold'");
    }

    public static void reset(ProductFragment target) {
        target.mainList = null;
        target.emptyPlaceHold = null;
    }
}
