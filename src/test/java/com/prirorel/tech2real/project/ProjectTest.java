/*
 * Robolectric tests for the project tab, its filter pickers, the banner web page and project
 * search. They run against the server fixture and the waitFor, waitForToast and texts helpers
 * inherited from AppTestBase. Each test builds activities by hand, drives them with clicks, editor
 * actions and synthetic pull gestures, then polls until the adapter or views reflect the server's
 * reply. A launch is followed by reading the next started Intent off the launching activity's
 * shadow and building the target activity from that Intent, since Robolectric does not start
 * activities on its own. ProjectFragment keeps its filters in static fields, so they are reset
 * before every test.
 */
package com.prirorel.tech2real.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.util.DateUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ProjectTest extends AppTestBase {

    /**
     * The filters are static on ProjectFragment and so outlive a test; without this reset, a
     * district or date picked in one test would narrow the list that the next test expects to hold
     * ten rows. The label goes back to the text that the first test asserts.
     */
    @Before
    public void resetFilters() {
        ProjectFragment.setDistrictFilter(null);
        ProjectFragment.setTypeFilter(null);
        ProjectFragment.setDateFilter(null);
        ProjectFragment.setFilterLabel("全部活动");
        ProjectFragment.setSelectedTab(-1);
    }

    /** The next started activity of this class (skips others, e.g. MainActivity's StartupActivity). */
    public static Intent started(Activity from, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        fail(cls.getSimpleName() + " not started");
        return null;
    }

    /** The text the adapter binds into view id for every data row (header row skipped). */
    public static List<String> rows(ListView list, int id) {
        List<String> out = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Polling condition for waitFor: true when the adapter holds exactly n rows beyond the
     * headers. The adapter is read on every call, so an adapter set after this is built is still
     * seen.
     */
    public static Callable<Boolean> dataRows(final ListView list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == n;
            }
        };
    }

    /** Drags up from the end of the list (or down from its top) far enough to let go and refresh. */
    public static void pull(PullToRefreshListView ptr, boolean up) {
        ListView list = ptr.getRefreshableView();
        if (up) {
            // Scrolling to the last row makes the upward drag start from the end of the list.
            list.setSelection(list.getCount() - 1);
        }
        // Idles the main looper so the selection is applied before the touch events are
        // dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        // The drag starts at the centre and moves 300 px. It goes there in two moves, a third of
        // the way and then the whole distance, so the view sees movement before the final
        // position. Pulling up from y = H/2, the gesture ends at H/2 - 300.
        float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f, dy = up ? -300 : 300;
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 3, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        // All events share downTime t, with event times 10 ms apart; the ACTION_UP at the full
        // offset releases the pull.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** True once both refresh labels are hidden again, i.e. the pull's reply has been handled. */
    private static Callable<Boolean> settled(final PullToRefreshListView ptr) {
        // Position 0 of the inner list's adapter is the pull-down header, and child 1 of the outer
        // view holds the pull-up label; texts must find neither showing anything.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = ptr.getRefreshableView();
                return texts(list.getAdapter().getView(0, null, list)).isEmpty() && texts(ptr.getChildAt(1)).isEmpty();
            }
        };
    }

    /**
     * Kept so tests can read the intents the main activity started and can pause and resume it to
     * let the fragment pick up new filters.
     */
    private ActivityController<MainActivity> mainController;

    /**
     * Sets up MainActivity, switches the tab host to index 2 and idles the looper so the tab's
     * fragment is attached. It then waits for a first page of ten projects before returning, and
     * the tests rely on that page having arrived.
     */
    private ProjectFragment openProjectTab() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProjectFragment) {
                ProjectFragment fragment = (ProjectFragment) f;
                waitFor(dataRows(fragment.listView, 10));
                return fragment;
            }
        }
        throw new AssertionError("no ProjectFragment");
    }

    @Test
    public void projectTabListsProjectsWithStatusPagesAndOpensDetail() throws Exception {
        JSONArray projects = server.table("projects");
        projects.getJSONObject(10).put("joinCount", 120); // p11 is full
        ProjectFragment fragment = openProjectTab();
        assertEquals("国际硬件博览会", rows(fragment.listView, R.id.project_title).get(0));
        // Each row's status comes from its project's data; the expected sequence covers all ten
        // rows of page one.
        assertEquals(Arrays.asList("报名中", "报名结束", "报名中", "报名中", "报名中", "报名中", "报名中", "进行中", "活动结束", "活动结束"),
                rows(fragment.listView, R.id.status));
        assertEquals("全部活动", fragment.labelView.getText().toString());

        // The first pull up loads page two and adds two rows, for twelve. The second pull finds
        // nothing further and toasts, leaving the adapter at twelve data rows plus one header.
        pull(fragment.pullToRefreshList, true);
        waitFor(dataRows(fragment.listView, 12));
        assertEquals("硬件创业沙龙第一期", rows(fragment.listView, R.id.project_title).get(11));
        pull(fragment.pullToRefreshList, true);
        waitForToast("没有更多了");
        assertEquals(12, fragment.listView.getAdapter().getCount() - 1);

        // Position 1 is the first data row after the header. The intent it starts must build a
        // detail page showing that project's title, status and city.
        fragment.listView.performItemClick(null, 1, 0);
        Intent intent = started(mainController.get(), ProjectDetailActivity.class);
        Activity detail = Robolectric.buildActivity(ProjectDetailActivity.class, intent).setup().get();
        List<String> shown = texts(detail);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("国际硬件博览会", "报名中", "上海")));
    }

    /**
     * Clicks a filter tab, builds the ProjectItemSelectActivity it started and waits for rowCount
     * choices. Given a choice, it clicks the row found by that text, which must finish the picker;
     * pausing and resuming the main activity then lets the fragment reload with the new static
     * filter. A null choice only opens the picker.
     */
    private ProjectItemSelectActivity pick(ProjectFragment fragment, View tab, int rowCount, String choice) {
        tab.performClick();
        Intent intent = started(mainController.get(), ProjectItemSelectActivity.class);
        final ProjectItemSelectActivity select = Robolectric.buildActivity(ProjectItemSelectActivity.class, intent).setup().get();
        final ListView list = (ListView) select.findViewById(R.id.item_listView);
        waitFor(dataRows(list, rowCount));
        if (choice != null) {
            list.performItemClick(null, rows(list, R.id.text).indexOf(choice), 0);
            assertTrue(select.isFinishing());
            mainController.pause().resume();
        }
        return select;
    }

    @Test
    public void filtersArePickedAndNarrowTheList() {
        final ProjectFragment fragment = openProjectTab();
        ProjectItemSelectActivity select = pick(fragment, fragment.districtView, 4, "北京");
        assertEquals(Arrays.asList("不限地区", "深圳", "北京", "上海"), rows((ListView) select.findViewById(R.id.item_listView), R.id.text));
        // Picks narrow on top of one another: 北京 alone leaves three rows, and 北京 with 比赛 leaves
        // two.
        waitFor(dataRows(fragment.listView, 3));
        assertEquals("北京", fragment.labelView.getText().toString());
        assertEquals(Arrays.asList("全国机器人大赛", "3D打印工作坊", "机器人挑战赛2024"), rows(fragment.listView, R.id.project_title));

        select = pick(fragment, fragment.typeView, 4, "比赛");
        assertEquals(Arrays.asList("不限类型", "沙龙", "比赛", "展会"), rows((ListView) select.findViewById(R.id.item_listView), R.id.text));
        waitFor(dataRows(fragment.listView, 2));
        assertEquals("比赛", fragment.labelView.getText().toString());

        // the date list is local; 今天 becomes today's date twice (start and end)
        select = pick(fragment, fragment.dateView, 5, "今天");
        assertEquals(Arrays.asList("不限时间", "今天", "明天", "最近一周", "周末"), rows((ListView) select.findViewById(R.id.item_listView), R.id.text));
        // The date filter is stored as the start and end dates joined with no separator.
        assertEquals(DateUtil.formatDate(new Date()) + DateUtil.formatDate(new Date()), ProjectFragment.dateFilter);
        // With all three filters set, no project matches, so the list empties.
        waitFor(dataRows(fragment.listView, 0));
        assertEquals("今天", fragment.labelView.getText().toString());

        // 不限… rows lift the filter again
        pick(fragment, fragment.dateView, 5, "不限时间");
        pick(fragment, fragment.typeView, 4, "不限类型");
        pick(fragment, fragment.districtView, 4, "不限地区");
        // Only when all three filters are lifted does the full ten-row first page come back.
        waitFor(dataRows(fragment.listView, 10));
    }

    @Test
    public void pickerAndSearchToastTheNetworkErrorWhenTheServerIsDown() {
        // With the server stopped, every request fails. The type picker, opened with the extra
        // type 1, must still show its local 不限类型 entry, and the search page must add no keyword
        // chips.
        server.stop();
        Activity select = Robolectric.buildActivity(ProjectItemSelectActivity.class, new Intent().putExtra("type", 1)).setup().get();
        waitForToast(select.getString(R.string.net_connect_wrong));
        assertEquals(Arrays.asList("不限类型"), rows((ListView) select.findViewById(R.id.item_listView), R.id.text));
        // Clears the first toast so the next waitForToast can only be met by the search page's own
        // error.
        ShadowToast.reset();
        Activity search = Robolectric.buildActivity(ProjectSearchActivity.class).setup().get();
        waitForToast(search.getString(R.string.net_connect_wrong));
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.keywords_frame)).getChildCount());
    }

    @Test
    public void bannerOpensItsPageAddingHttpWhereMissing() {
        ProjectFragment fragment = openProjectTab();
        // Waits until the banner reply has added its two views.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.bannerFrame.getChildCount() == 2;
            }
        });
        fragment.bannerFrame.getChildAt(0).performClick();
        Intent intent = started(mainController.get(), BannerWebActivity.class);
        BannerWebActivity web = Robolectric.buildActivity(BannerWebActivity.class, intent).setup().get();
        // The first banner's page is loaded under the server's base URL.
        assertEquals(server.baseUrl() + "/html/banner/1.html", shadowOf(web.webView).getLastLoadedUrl());

        web = Robolectric.buildActivity(BannerWebActivity.class,
                new Intent().putExtra("url", "www.example.com/a.html")).setup().get();
        assertEquals("http://www.example.com/a.html", shadowOf(web.webView).getLastLoadedUrl());
    }

    private ProjectSearchResultActivity results(ProjectSearchActivity search) {
        Intent intent = started(search, ProjectSearchResultActivity.class);
        // the reply replaces results; created first so that no reply is delivered before this is read
        ActivityController<ProjectSearchResultActivity> controller =
                Robolectric.buildActivity(ProjectSearchResultActivity.class, intent).create();
        final ProjectSearchResultActivity result = controller.get();
        // The reply replaces the results array, so comparing references rather than contents tells
        // when the reply has been handled; even a reply of the same length counts.
        final JSONArray before = result.results;
        controller.start().postCreate(null).resume().visible();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.results != before;
            }
        });
        return result;
    }

    @Test
    public void searchShowsKeywordChipsAndPagedResults() {
        openProjectTab();
        mainController.get().findViewById(R.id.project_search).performClick();
        Intent intent = started(mainController.get(), ProjectSearchActivity.class);
        ProjectSearchActivity search = Robolectric.buildActivity(ProjectSearchActivity.class, intent).setup().get();
        final ViewGroup chips = (ViewGroup) search.findViewById(R.id.keywords_frame);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chips.getChildCount() == 5;
            }
        });
        assertEquals(Arrays.asList("硬件", "机器人", "智能家居", "创客", "3D打印"), texts(chips));

        // Chip 1 is 机器人. Its click starts the result page, which shows the keyword and the three
        // matching projects.
        chips.getChildAt(1).performClick();
        ProjectSearchResultActivity result = results(search);
        assertTrue(texts(result).contains("机器人"));
        assertEquals(Arrays.asList("国际硬件博览会", "全国机器人大赛", "机器人挑战赛2024"), rows(result.listView, R.id.project_title));

        // the keyboard's search action, with nothing typed: every project, ten a page
        EditText input = (EditText) search.findViewById(R.id.project_search_text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        result = results(search);
        // Paging works as on the project tab: ten rows, then twelve, then a toast with no change.
        // results holds every loaded row, so its length equals the row count.
        waitFor(dataRows(result.listView, 10));
        pull(result.pullToRefreshList, true);
        waitFor(dataRows(result.listView, 12));
        pull(result.pullToRefreshList, true);
        waitForToast("没有更多了");
        assertEquals(12, result.results.length());

        // A keyword with no match shows the empty view and its message.
        input.setText("不存在的活动");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        result = results(search);
        assertEquals(View.VISIBLE, result.findViewById(R.id.list_empty).getVisibility());
        assertTrue(texts(result).contains("没有找到相关活动"));
    }

    @Test
    public void searchResultsKeepTheirListAndPageWhenAReplyHasNoResults() {
        ProjectSearchResultActivity result = Robolectric.buildActivity(ProjectSearchResultActivity.class,
                new Intent().putExtra("keyword", "")).setup().get();
        // An empty keyword matches every project and gives the full first page.
        waitFor(dataRows(result.listView, 10));
        // a row the server cannot read: its search replies carry no results array
        JSONArray projects = server.table("projects");
        projects.put(0);
        // A pull down while the unreadable row is stored must leave the ten rows in place rather
        // than clear them.
        pull(result.pullToRefreshList, false);
        waitFor(settled(result.pullToRefreshList));
        assertEquals(10, result.listView.getAdapter().getCount() - 1);
        // A pull up must likewise not advance the page: once the row is removed, the next pull up
        // still fetches page two and reaches twelve.
        pull(result.pullToRefreshList, true);
        waitFor(settled(result.pullToRefreshList));
        projects.remove(projects.length() - 1);
        pull(result.pullToRefreshList, true);
        waitFor(dataRows(result.listView, 12));
    }
}
