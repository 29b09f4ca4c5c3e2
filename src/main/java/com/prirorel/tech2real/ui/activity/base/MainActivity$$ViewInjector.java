/*
 * inject looks up MainActivity's three bound views by id and assigns them to its fields, and reset
 * sets those fields back to null.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.support.v4.app.FragmentTabHost;

import butterknife.ButterKnife;

import prirorel.tech2real.R;

public class MainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, com.prirorel.tech2real.ui.activity.base.MainActivity target, Object source) {
    target.topicNew = finder.findRequiredView(source, R.id.topic_new, "field 'topicNew'");
    target.projectSearch = finder.findRequiredView(source, R.id.project_search, "field 'projectSearch'");
    // Only the tab host needs a cast; the other two fields are kept as plain View.
    target.fragmentTabHost = (FragmentTabHost) finder.findRequiredView(source, R.id.tab_host, "field 'fragmentTabHost'");
  }

  public static void reset(com.prirorel.tech2real.ui.activity.base.MainActivity target) {
    target.topicNew = null;
    target.projectSearch = null;
    target.fragmentTabHost = null;
  }
}
