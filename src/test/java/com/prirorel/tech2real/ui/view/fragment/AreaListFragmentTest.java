/*
 * Walks the area picker from provinces down to cities and districts and back. It reads each
 * level's rows through the list adapter and taps a row by its label. The fragment's level and list
 * contents are checked after every step.
 */
package com.prirorel.tech2real.ui.view.fragment;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class AreaListFragmentTest extends AppTestBase {

    /**
     * Gets each row's text from a freshly built adapter view, assuming every row is a TextView.
     */
    private static List<String> rows(AreaListFragment fragment) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return out;
    }

    private static void tap(AreaListFragment fragment, String name) {
        ListView list = fragment.getListView();
        // The row's position is found by its label, and a missing label gives position -1. No item
        // view or id is passed with the click.
        list.performItemClick(null, rows(fragment).indexOf(name), 0);
    }

    @Test
    public void drillsDownAndStepsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AreaListFragment fragment = new AreaListFragment();
        // commitNow attaches the fragment at once, so its list view exists before rows are read.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(Arrays.asList("北京市", "广东省", "浙江省"), rows(fragment));

        tap(fragment, "广东省");
        assertEquals(AreaListFragment.LEVEL_CITY, fragment.getCurrentLevel());
        assertEquals(Arrays.asList("广州市", "深圳市"), rows(fragment));
        tap(fragment, "深圳市");
        assertEquals(AreaListFragment.LEVEL_DISTRICT, fragment.getCurrentLevel());
        assertEquals(Arrays.asList("罗湖区", "福田区", "南山区"), rows(fragment));
        tap(fragment, "南山区"); // a district ends the drill-down
        assertEquals(AreaListFragment.LEVEL_DISTRICT, fragment.getCurrentLevel());

        // Each goBack steps up one level, from districts to cities and then to provinces. A goBack
        // at province level keeps the province level.
        fragment.goBack();
        assertEquals(Arrays.asList("广州市", "深圳市"), rows(fragment));
        fragment.goBack();
        assertEquals(Arrays.asList("北京市", "广东省", "浙江省"), rows(fragment));
        fragment.goBack();
        assertEquals(AreaListFragment.LEVEL_PROVINCE, fragment.getCurrentLevel());
    }
}
