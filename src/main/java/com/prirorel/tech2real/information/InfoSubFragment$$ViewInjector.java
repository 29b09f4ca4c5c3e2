/*
 * ButterKnife binder for InfoSubFragment: inject finds the pull-to-refresh list and its empty
 * placeholder in source and assigns them to the target, and reset sets both back to null.
 */
package com.prirorel.tech2real.information;

import android.view.View;

import butterknife.ButterKnife;

import prirorel.tech2real.R;

public class InfoSubFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.prirorel.tech2real.information.InfoSubFragment target, Object source) {
    View view;
    // findRequiredView fails if the id is missing and names the field in its message.
    view = finder.findRequiredView(source, R.id.mList, "field 'mainList'");
    target.mainList = (com.handmark.pulltorefresh.library.PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.list_empty, "field 'emptyPlaceHold'");
    target.emptyPlaceHold = (android.widget.LinearLayout) view;
  }

  public static void reset(com.prirorel.tech2real.information.InfoSubFragment target) {
    target.mainList = null;
    target.emptyPlaceHold = null;
  }
}
