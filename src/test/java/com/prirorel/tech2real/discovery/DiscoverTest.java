/*
 * Walks the discovery tab. Institution types load into DiscoverFragment and are written to the
 * cache. A type opens OrganizationActivity, whose list pages by pull-up, and a row opens the
 * detail screen. Two more tests cover the cached types shown when the server stops and a failed
 * page that is asked for again. List helpers come from ProjectTest, and the main looper is idled
 * so fragment changes land before views are searched.
 */
package com.prirorel.tech2real.discovery;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.discovery.organization.OrganizationActivity;
import com.prirorel.tech2real.discovery.organization.OrganizationDetailActivity;
import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.util.CacheUtil;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import prirorel.tech2real.R;

import static com.prirorel.tech2real.project.ProjectTest.dataRows;
import static com.prirorel.tech2real.project.ProjectTest.pull;
import static com.prirorel.tech2real.project.ProjectTest.rows;
import static com.prirorel.tech2real.project.ProjectTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiscoverTest extends AppTestBase {

    private MainActivity main;

    /**
     * Builds a fresh MainActivity on every call and stores it in main, so cached() reads the cache
     * path of the latest one; idling lets the tab's fragment attach before the fragment manager is
     * searched.
     */
    private DiscoverFragment openDiscoverTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscoverFragment) {
                return (DiscoverFragment) f;
            }
        }
        throw new AssertionError("no DiscoverFragment");
    }

    /**
     * Reads the org_type file under the activity's cache path and returns its JSON array as text,
     * so a guid can be looked for in it.
     */
    private String cached() {
        return new CacheUtil().readJsonArray(new CacheUtil().getCachePath(main) + "org_type").toString();
    }

    @Test
    public void typesOpenPagedInstitutionsAndTheirDetail() {
        DiscoverFragment fragment = openDiscoverTab();
        // Three types come from the server, and the first load also writes them to the cache.
        waitFor(dataRows(fragment.orgTypeList, 3));
        assertTrue(cached().contains("\"guid\":\"it3\""));

        // Row 0 is the first type, so OrganizationActivity must start with typeGUId it1.
        fragment.orgTypeList.performItemClick(null, 0, 0);
        Intent intent = started(main, OrganizationActivity.class);
        assertEquals("it1", intent.getStringExtra("typeGUId"));
        Activity orgs = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) orgs.findViewById(R.id.mList);
        ListView list = ptr.getRefreshableView();
        // The first page holds 10 institutions, and one pull-up adds the remaining 2, giving 12.
        waitFor(dataRows(list, 10));
        pull(ptr, true);
        waitFor(dataRows(list, 12));
        assertEquals("第12电子工程实验室", rows(list, R.id.org_name).get(11));
        pull(ptr, true);
        waitForToast("没有更多了");
        // A third pull finds nothing: the toast shows and the data rows stay at 12. The adapter
        // counts one extra row beside the data, hence the minus one.
        assertEquals(12, list.getAdapter().getCount() - 1);

        // Because the extra row sits at position 0, position 2 opens the second institution, whose
        // fields the detail must show.
        list.performItemClick(null, 2, 0);
        intent = started(orgs, OrganizationDetailActivity.class);
        Activity detail = Robolectric.buildActivity(OrganizationDetailActivity.class, intent).setup().get();
        List<String> shown = texts(detail);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("第2电子工程实验室", "高校实验室", "射频",
                "010-80000002", "010-81000002", "lab2@uni.example", "面向创客开放的第2个实验室。")));
        assertEquals(View.GONE, detail.findViewById(R.id.org_credit).getVisibility());
    }

    @Test
    public void cachedTypesShowWhenTheServerIsDown() {
        DiscoverFragment fragment = openDiscoverTab();
        waitFor(dataRows(fragment.orgTypeList, 3));
        // After the stop, a second tab can show its 3 types only from the cache written by the
        // first load.
        server.stop();
        fragment = openDiscoverTab();
        assertEquals(3, fragment.orgTypeList.getAdapter().getCount());

        Activity orgs = Robolectric.buildActivity(OrganizationActivity.class,
                new Intent().putExtra("typeGUId", "it1")).setup().get();
        // Opening the institution list with the server down shows the network-error toast and
        // leaves the empty view visible.
        waitForToast(orgs.getString(R.string.net_connect_wrong));
        assertEquals(View.VISIBLE, orgs.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void aFailedPageOfInstitutionsIsAskedForAgain() {
        Activity orgs = Robolectric.buildActivity(OrganizationActivity.class,
                new Intent().putExtra("typeGUId", "it1")).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) orgs.findViewById(R.id.mList);
        ListView list = ptr.getRefreshableView();
        waitFor(dataRows(list, 10));
        // Port 1 on localhost refuses the connection, so page 2 fails; the saved url is put back
        // before the retry, which must then bring rows 11 and 12.
        String apiUrl = Constants.apiUrl;
        Constants.apiUrl = "http://127.0.0.1:1/";
        pull(ptr, true);
        waitForToast(orgs.getString(R.string.net_connect_wrong));
        Constants.apiUrl = apiUrl;
        pull(ptr, true);
        waitFor(dataRows(list, 12));
    }
}
