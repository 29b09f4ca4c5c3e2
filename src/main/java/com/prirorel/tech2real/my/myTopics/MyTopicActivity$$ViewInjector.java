/*
 * Fills the activity's edit button, pager and tab strip fields from views found in source, and
 * reset sets those same three fields back to null.
 */
package com.prirorel.tech2real.my.myTopics;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.prirorel.tech2real.ui.view.control.NoScrollTabStrip;
import com.prirorel.tech2real.ui.view.control.NoScrollViewPager;

import prirorel.tech2real.R;

public class MyTopicActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.prirorel.tech2real.my.myTopics.MyTopicActivity target, Object source) {
    View view;
    // Each required lookup passes a description that names the target field, which appears in the
    // error if the id is absent.
    view = finder.findRequiredView(source, R.id.edit_button, "field 'editButton'");
    target.editButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = (NoScrollViewPager) view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.tabs = (NoScrollTabStrip) view;
  }

  public static void reset(com.prirorel.tech2real.my.myTopics.MyTopicActivity target) {
    target.editButton = null;
    target.pager = null;
    target.tabs = null;
  }
}
