/*
 * Binds three views of a MyTopicFragment: inject looks up each id in source through the Finder and
 * casts it into the matching field of target, and reset sets the same fields back to null. The
 * string given with each lookup names the field, so a missing view can be traced to its field.
 */
package com.prirorel.tech2real.my.myTopics;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import prirorel.tech2real.R;

public class MyTopicFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.prirorel.tech2real.my.myTopics.MyTopicFragment target, Object source) {
    View view;
    // Each cast assumes the layout gives that id the matching widget type; any other type fails
    // here with a ClassCastException.
    view = finder.findRequiredView(source, R.id.mList, "field 'mainList'");
    target.mainList = (PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.list_empty, "field 'emptyPlaceHold'");
    target.emptyPlaceHold = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.delete_btn, "field 'deleteBtn'");
    target.deleteBtn = (TextView) view;
  }

  /**
   * Clears the bound view fields.
   */
  public static void reset(com.prirorel.tech2real.my.myTopics.MyTopicFragment target) {
    target.mainList = null;
    target.emptyPlaceHold = null;
    target.deleteBtn = null;
  }
}
