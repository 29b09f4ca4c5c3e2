/*
 * ButterKnife binder for InfoFragment: inject finds the pager and tab strip in source and assigns
 * them to the target's fields, and reset sets both back to null.
 */
package com.prirorel.tech2real.information;

import android.view.View;

import butterknife.ButterKnife;

import prirorel.tech2real.R;

public class InfoFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.prirorel.tech2real.information.InfoFragment target, Object source) {
    View view;
    // findRequiredView fails if the id is missing and names the field in its message.
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = (android.support.v4.view.ViewPager) view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.tabs = (com.prirorel.tech2real.ui.view.control.PagerSlidingTabStrip) view;
  }

  public static void reset(com.prirorel.tech2real.information.InfoFragment target) {
    target.pager = null;
    target.tabs = null;
  }
}
