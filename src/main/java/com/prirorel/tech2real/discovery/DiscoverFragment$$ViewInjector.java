/*
 * Binds and clears the list view of DiscoverFragment: inject looks up R.id.org_type_list in the
 * given source and fails if it is absent, and reset drops the reference.
 */
package com.prirorel.tech2real.discovery;

import android.widget.ListView;

import butterknife.ButterKnife;

import prirorel.tech2real.R;

public class DiscoverFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder paramFinder, DiscoverFragment paramDiscoverFragment, Object paramObject)
  {
    paramDiscoverFragment.orgTypeList = ((ListView)paramFinder.findRequiredView(paramObject, R.id.org_type_list, "field 'orgTypeList'"));
  }

  public static void reset(DiscoverFragment paramDiscoverFragment)
  {
    paramDiscoverFragment.orgTypeList = null;
  }
}
