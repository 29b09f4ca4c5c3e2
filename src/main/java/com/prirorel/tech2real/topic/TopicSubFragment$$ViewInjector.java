/*
 * Binds the pull-to-refresh list and the empty placeholder of a TopicSubFragment. inject finds
 * both views by id in source and casts them into the target's fields, and reset sets the same two
 * fields to null again.
 */
package com.prirorel.tech2real.topic;

import android.view.View;

import butterknife.ButterKnife;

import prirorel.tech2real.R;

public class TopicSubFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.prirorel.tech2real.topic.TopicSubFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mList, "field 'mainList'");
    target.mainList = (com.handmark.pulltorefresh.library.PullToRefreshListView) view;
    // The same two ids are bound in MyTopicFragment's injector, so the two layouts share these
    // ids.
    view = finder.findRequiredView(source, R.id.list_empty, "field 'emptyPlaceHold'");
    target.emptyPlaceHold = (android.widget.LinearLayout) view;
  }

  public static void reset(com.prirorel.tech2real.topic.TopicSubFragment target) {
    target.mainList = null;
    target.emptyPlaceHold = null;
  }
}
