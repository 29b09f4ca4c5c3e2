/*
 * Serves a fixed array of fragments to a ViewPager and reads the page titles from a parallel JSON
 * array. Callers fill both through the setters before they attach the adapter, because the tab
 * strips read the count and the titles only once, when they are bound to the pager.
 */
package com.prirorel.tech2real.ui.view.control;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.json.JSONArray;

/**
 * Pager of the given fragments; page i is fragments[i], titled by the "name" of titles[i].
 * A state adapter, so a rebuilt adapter shows its own fragments rather than ones kept by tag.
 * It saves no state: the fragments a saved state names are gone once the pager gets a new adapter.
 */
public class MyPagerAdapter extends FragmentStatePagerAdapter {
    private JSONArray titles;
    private Fragment[] fragments;

    public MyPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTitles(JSONArray titles) {
        this.titles = titles;
    }

    public void setFragments(Fragment[] fragments) {
        this.fragments = fragments;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // setFragments must run before the pager asks for pages. Until then getCount reports 0, so
        // the pager asks for none.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must hold an object at every page index. An object with no "name" gives the empty
        // string.
        return titles.optJSONObject(position).optString("name");
    }
}
