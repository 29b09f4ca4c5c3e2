/*
 * Exercises the favourites list, a pull-to-refresh list with swipe menus, against the test
 * server's favorites table for user u001, who is logged in by open. Pages hold ten rows and the
 * adapter adds a header and a footer, so waitForRows(n) waits for n + 2 items: the user's twelve
 * favourites give 10 after the first page and 12 after the second. drag synthesizes a touch
 * gesture; pullDown scrolls to the top and drags down to refresh from page one, and loadMore taps
 * the footer for the next page. The tests check that failed pages keep what is shown and that the
 * page counter only moves on success.
 */
package com.prirorel.tech2real.my.collection;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.information.InformationDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyCollectionTest extends AppTestBase {

    MyCollectionActivity collection;
    PullToRefreshSwipeMenuListView list;

    void open() throws Exception {
        logIn("13800000000", "abc123");
        collection = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        list = (PullToRefreshSwipeMenuListView) collection.findViewById(R.id.listview);
        // Ten rows is one full first page.
        waitForRows(10);
    }

    void waitForRows(final int rows) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows + 2 && list.getChildCount() > 1; // + header and footer
            }
        });
    }

    View firstRow() {
        // Adapter position 1 is the first data row, 0 being the header; subtracting the first
        // visible position turns it into a child index, which is 1 when the list is at the top.
        return list.getChildAt(1 - list.getFirstVisiblePosition());
    }

    String firstTitle() {
        return ((TextView) firstRow().findViewById(R.id.info_title)).getText().toString();
    }

    /** Scrolls back to the top and pulls the list down. */
    void pullDown() {
        list.setSelection(0);
        // Runs the looper so setSelection has taken effect before the drag starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Drags straight down by 380 pixels from near the top edge.
        drag(100, 20, 100, 400);
    }

    /** Taps the footer, which loads the next page. */
    void loadMore() {
        ListAdapter adapter = list.getAdapter();
        // The footer is the adapter's last item; clicking the view the adapter returns for it
        // starts the next page load.
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
    }

    void drag(float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Five evenly spaced move events 20 ms apart; for example, dragging from x 300 to 100 puts
        // step i at x 300 - 40 * i.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    boolean favourite(String articleId) throws Exception {
        JSONArray favourites = server.table("favorites");
        for (int i = 0; i < favourites.length(); i++) {
            JSONObject f = favourites.getJSONObject(i);
            // Only rows of u001 count, the user open logs in.
            if (f.getString("userGuid").equals("u001") && f.getString("articleId").equals(articleId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void favouritesPageRefreshSwipeToDeleteAndOpen() throws Exception {
        open();
        assertEquals("硬件众筹复盘：一次失败的教训", firstTitle());
        View row = firstRow();
        float y = row.getTop() + row.getHeight() / 2f;
        // A right-to-left drag across the row's vertical middle opens its swipe menu, which
        // scrolls the row content left.
        drag(300, y, 100, y);
        assertTrue(row.getScrollX() > 0);
        ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick(); // the delete item
        // Deletion is asynchronous, so the test waits until the next favourite has become the
        // first row.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return firstTitle().equals("可穿戴设备电池续航测评");
            }
        });
        // Only article 112 is removed on the server; 111 stays.
        assertTrue(!favourite("112") && favourite("111"));
        loadMore();
        // With one favourite fewer, two pages now hold 11 rows.
        waitForRows(11);

        server.table("favorites").remove(server.table("favorites").length() - 2); // 111, gone elsewhere
        pullDown();
        // A pull-down reloads from page one, so the list drops back to ten rows and reflects the
        // removal made directly on the server.
        waitForRows(10);
        assertEquals("机器人比赛规则更新", firstTitle());

        // Position 1 is the first data row; its article JSON travels in the infoJson extra.
        list.performItemClick(firstRow(), 1, 0);
        Intent intent = shadowOf(collection).getNextStartedActivity();
        assertEquals(InformationDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("110", new JSONObject(intent.getStringExtra("infoJson")).getString("id"));
    }

    @Test
    public void loadMoreEndsWithNoMoreAndRefreshStartsAgainFromPageOne() throws Exception {
        open();
        loadMore();
        waitForRows(12);
        loadMore();
        waitForToast("没有更多了");
        // 12 rows plus header and footer: the empty third page leaves the list as it was.
        assertEquals(14, list.getAdapter().getCount());

        pullDown();
        waitForRows(10);
        // The refresh reset the page counter, which this second loadMore relies on.
        loadMore(); // page 2 again, not page 3
        waitForRows(12);

        server.stop();
        pullDown();
        waitForToast("网络连接失败，请稍后重试");
        // A failed refresh keeps the 14 items already shown rather than clearing them.
        assertEquals(14, list.getAdapter().getCount());
    }

    @Test
    public void aFailedPageKeepsTheListAndIsAskedForAgain() throws Exception {
        open();
        JSONArray favourites = server.table("favorites");
        favourites.put("broken"); // the server answers with an error and no result
        loadMore();
        waitForToast("网络连接失败，请稍后重试");
        // Removing the broken entry lets the retry succeed; the failed request left the page
        // counter where it was.
        favourites.remove(favourites.length() - 1);
        loadMore(); // page 2 again
        waitForRows(12);

        // Clears the earlier failure toast so that only a new one can satisfy the wait below.
        ShadowToast.reset();
        favourites.put("broken");
        pullDown();
        waitForToast("网络连接失败，请稍后重试");
        assertEquals(14, list.getAdapter().getCount());
        favourites.remove(favourites.length() - 1);
        pullDown();
        waitForRows(10);
    }
}
