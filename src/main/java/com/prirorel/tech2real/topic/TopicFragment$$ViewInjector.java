/*
 * Binds the tab strip and view pager of a TopicFragment: inject finds each id in source through
 * the Finder and casts it into the target's field, and reset sets both fields to null again.
 */
package com.prirorel.tech2real.topic;

import android.view.View;

import butterknife.ButterKnife;

import prirorel.tech2real.R;

public class TopicFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.prirorel.tech2real.topic.TopicFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    // The cast names the full class, so the layout must use this exact tab strip type for the id.
    target.tabs = (com.prirorel.tech2real.ui.view.control.PagerSlidingTabStrip) view;
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = (android.support.v4.view.ViewPager) view;
  }

  public static void reset(com.prirorel.tech2real.topic.TopicFragment target) {
    target.tabs = null;
    target.pager = null;
  }
}
