/*
 * Exercises the information screens against the test server. It covers the 资讯 tab's category
 * pages, the 产品 tab, an article's detail and paged comments, posting a comment, and how each list
 * behaves on a reload or a failed load. The static helpers drive PullToRefreshListView with
 * made-up touch events and count its data rows. waitFor and waitForToast poll until the background
 * requests have answered. Tests change server tables and Constants.apiUrl partway through, so the
 * order of steps inside each test matters.
 */
package com.prirorel.tech2real.information;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.topic.TopicDetailActivity;
import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InformationTest extends AppTestBase {

    /** Drags the list by dy pixels (down > 0) and lets go, as a finger does. */
    static void pull(PullToRefreshListView list, float dy) {
        // Four events 10 ms apart at x=100: down at y=300, a move halfway, a move to the full
        // distance, then up at that same point. For dy=600 the y values are 300, 600, 900, 900;
        // for -600 they are 300, 0, -300, -300.
        long t = SystemClock.uptimeMillis();
        float[] ys = {300, 300 + dy / 2, 300 + dy, 300 + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
        }
    }

    /** Scrolls to the top, then pulls down. */
    public static void pullDown(PullToRefreshListView list) {
        // The list is put at its first row, and the looper is idled so the selection is applied
        // before the touches arrive.
        list.getRefreshableView().setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        pull(list, 600);
    }

    /** Scrolls to the last row, then pulls up. */
    public static void pullUp(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        // Selecting index count-1 puts the list at its end, so the upward drag starts from the
        // last row.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pull(list, -600);
    }

    public static int rows(PullToRefreshListView list) {
        // Position 0 of the refreshable view is the pull-down label row, so a first page of 10
        // items counts 11 and this returns 10.
        return list.getRefreshableView().getCount() - 1;
    }

    /**
     * Takes started intents off the queue in order, dropping those for other classes, until one
     * targets c. Dropped intents are gone for later calls, and it throws if none matches.
     */
    public static Intent started(Activity a, Class<?> c) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().equals(c.getName())) {
                return i;
            }
        }
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    @Test
    public void infoTabListsCategoriesPagesOpensArticleAndCaches() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final InfoFragment info = (InfoFragment) main.getSupportFragmentManager().findFragmentByTag("资讯");
        // Categories load first, then the first category's list is created and filled with its
        // first page of 10.
        waitFor(() -> info.categoriesLoaded && info.subFragments[0].mainList != null && rows(info.subFragments[0].mainList) == 10);
        final PullToRefreshListView list = info.subFragments[0].mainList;
        assertTrue(texts(info.getView()).containsAll(Arrays.asList("资讯", "产品", "人物", "硬件众筹复盘：一次失败的教训")));

        // Page 2 adds 2 rows, giving 12; another pull-up gets nothing, shows the toast, and leaves
        // 12.
        pullUp(list);
        waitFor(() -> rows(list) == 12);
        pullUp(list);
        waitForToast("没有更多了");
        assertEquals(12, rows(list));

        // A new row in category 2 with the latest creation time; pulling down reloads page 1,
        // which still holds 10 rows but now includes it.
        server.table("articles").put(new JSONObject().put("id", "199").put("categoryId", "2")
                .put("name", "新到的文章").put("createdTime", "2030-01-01 00:00:00").put("viewCount", 0));
        pullDown(list);
        waitFor(() -> rows(list) == 10 && texts(list).contains("新到的文章"));

        // Position 1 is the first data row, the new article: the click must raise its viewCount on
        // the server to 1 and open the detail carrying the article's JSON.
        list.getRefreshableView().performItemClick(null, 1, 1);
        waitFor(() -> find("articles", "199").optInt("viewCount") == 1);
        Intent open = started(main, InformationDetailActivity.class);
        assertEquals("199", new JSONObject(open.getStringExtra("infoJson")).getString("id"));

        // next start, server gone: the cached tabs and page 1 show
        server.stop();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        final InfoFragment cached = (InfoFragment) again.getSupportFragmentManager().findFragmentByTag("资讯");
        // No waitFor here: with the server stopped, whatever appears after idling comes from what
        // the earlier run cached.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(cached.getView()).containsAll(Arrays.asList("资讯", "人物", "新到的文章")));
    }

    @Test
    public void productTabListsCategoryOneAndPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        final ProductFragment product = (ProductFragment) main.getSupportFragmentManager().findFragmentByTag("产品");
        waitFor(() -> product.mainList != null && rows(product.mainList) == 10);
        assertTrue(texts(product.getView()).contains("3D打印机套件"));
        pullUp(product.mainList);
        waitFor(() -> rows(product.mainList) == 12);
        pullUp(product.mainList);
        waitForToast("没有更多了");
        assertEquals(12, rows(product.mainList));

        // The count is read before the click so the check holds whatever the data starts with; the
        // first product row is article 212.
        final int views = find("articles", "212").optInt("viewCount");
        product.mainList.getRefreshableView().performItemClick(null, 1, 1);
        waitFor(() -> find("articles", "212").optInt("viewCount") == views + 1);
        assertEquals("212", new JSONObject(started(main, InformationDetailActivity.class).getStringExtra("infoJson")).getString("id"));
    }

    @Test
    public void articleDetailOpensPagedCommentsAndAsksToLogIn() throws Exception {
        // The detail gets the article's JSON under infoJson, the way the lists pass it.
        Intent intent = new Intent().putExtra("infoJson", find("articles", "112").toString());
        InformationDetailActivity detail = Robolectric.buildActivity(InformationDetailActivity.class, intent).setup().get();
        assertTrue(texts(detail).containsAll(Arrays.asList("硬件众筹复盘：一次失败的教训", "2024-03-12 09:33:00")));
        detail.findViewById(R.id.info_detail_comment).performClick();

        final InfoCommentActivity comments = Robolectric.buildActivity(InfoCommentActivity.class,
                started(detail, InfoCommentActivity.class)).setup().get();
        final TextView count = (TextView) comments.findViewById(R.id.comment_count);
        final PullToRefreshListView list = (PullToRefreshListView) comments.findViewById(R.id.mList);
        // The counter follows the rows loaded so far: 10 after page 1, then 12 after page 2.
        waitFor(() -> rows(list) == 10 && count.getText().toString().equals("10"));
        assertTrue(texts(list).contains("第12条评论"));
        pullUp(list);
        waitFor(() -> rows(list) == 12 && count.getText().toString().equals("12"));
        pullUp(list);
        waitForToast("没有更多了");

        // Tapping the comment box while logged out must raise the login prompt.
        comments.findViewById(R.id.comment_frame).performClick();
        assertEquals("您尚未登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void loggedInCommentIsStoredAndShownAfterReload() throws Exception {
        // Opened logged out; the user logs in (as through the prompt) before commenting.
        final InfoCommentActivity comments = Robolectric.buildActivity(InfoCommentActivity.class,
                new Intent().putExtra("id", "112")).setup().get();
        logIn("13800000000", "abc123");
        final PullToRefreshListView list = (PullToRefreshListView) comments.findViewById(R.id.mList);
        waitFor(() -> rows(list) == 10);
        comments.findViewById(R.id.comment_frame).performClick();
        // An empty send is refused with a toast first; the same dialog then sends the typed text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.comment_send).performClick();
        waitForToast("评论内容不能为空");
        ((EditText) dialog.findViewById(R.id.comment_edit)).setText("写得真好");
        dialog.findViewById(R.id.comment_send).performClick();
        waitFor(() -> texts(list).contains("写得真好"));
        // The last row of the server's comments table must hold the text, user u001 and article
        // 112.
        JSONObject stored = server.table("comments").getJSONObject(server.table("comments").length() - 1);
        assertEquals("写得真好", stored.getString("comment"));
        assertEquals("u001", stored.getString("userGuid"));
        assertEquals("112", stored.getString("articleId"));
    }

    @Test
    public void commentFailuresToastWhenTheServerIsDown() throws Exception {
        logIn("13800000000", "abc123");
        final InfoCommentActivity comments = Robolectric.buildActivity(InfoCommentActivity.class,
                new Intent().putExtra("id", "112")).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) comments.findViewById(R.id.mList);
        waitFor(() -> rows(list) == 10);
        // With the server stopped after page 1, both a send and a pull-down reload must end in the
        // network toast. ShadowToast.reset keeps the second wait from passing on the first toast,
        // and the reload failure leaves the 10 rows.
        server.stop();
        comments.findViewById(R.id.comment_frame).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_edit)).setText("发不出去");
        dialog.findViewById(R.id.comment_send).performClick();
        waitForToast("网络连接失败，请稍后重试");
        ShadowToast.reset();
        pullDown(list);
        waitForToast("网络连接失败，请稍后重试");
        assertEquals(10, rows(list));
    }

    /** Page 2, a reload, then pull up again: page 2 comes back. */
    static void pageTwoAfterAReload(PullToRefreshListView list, int all) {
        waitFor(() -> rows(list) == 10);
        pullUp(list);
        waitFor(() -> rows(list) == all);
        pullDown(list);
        waitFor(() -> rows(list) == 10);
        pullUp(list);
        waitFor(() -> rows(list) == all);
    }

    @Test
    public void pullUpAfterAReloadBringsPageTwo() throws Exception {
        for (int i = 1; i <= 8; i++) {   // t12 has 3 replies: 11 in all
            server.table("replies").put(new JSONObject().put("guid", "rx" + i).put("postId", "90" + i)
                    .put("content", "追加回复" + i).put("createTime", 1710300000000L + i).put("parentPostId", "12"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final InfoFragment info = (InfoFragment) main.getSupportFragmentManager().findFragmentByTag("资讯");
        waitFor(() -> info.categoriesLoaded && info.subFragments[0].mainList != null && rows(info.subFragments[0].mainList) == 10);
        // The first tab, the product tab and comments on article 112 each total 12 rows; the topic
        // gets its 11 replies from the rows added above.
        pageTwoAfterAReload(info.subFragments[0].mainList, 12);
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        pageTwoAfterAReload(((ProductFragment) main.getSupportFragmentManager().findFragmentByTag("产品")).mainList, 12);
        InfoCommentActivity comments = Robolectric.buildActivity(InfoCommentActivity.class,
                new Intent().putExtra("id", "112")).setup().get();
        pageTwoAfterAReload((PullToRefreshListView) comments.findViewById(R.id.mList), 12);
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicId", "12")).setup().get();
        pageTwoAfterAReload((PullToRefreshListView) detail.findViewById(R.id.mList), 11);
    }

    /** A failed page 2 is asked for again; a page 1 error reply keeps the list. */
    void failuresKeepThePages(PullToRefreshListView list) {
        waitFor(() -> rows(list) == 10);   // may be the cached page: let its reload come back first
        // This request goes through the app's task queue, and its callback only sets answered;
        // apiUrl is switched only after that answer has come back.
        final boolean[] answered = {false};
        SOApplication.getInstance().addTask(new RequestHelper.Pdtask(null, new RequestHelper.DownBack() {
            public void onRequestResult(RequestHelper.Pdtask task) { answered[0] = true; }
            public void onRequestFailed(RequestHelper.Pdtask task) { }
        }, Constants.apiUrl, null, 5, null, 0L, true));
        waitFor(() -> answered[0]);
        // Page 2 fails at the refused port, and the pull must still end with the loading label
        // gone; with the url restored, the next pull-up fetches page 2 and reaches 12.
        Constants.apiUrl = "http://127.0.0.1:1/";
        pullUp(list);
        waitFor(() -> !texts(list).contains("正在加载..."));
        Constants.apiUrl = server.apiUrl();
        pullUp(list);
        waitFor(() -> rows(list) == 12);
        server.table("articles").put("坏数据");   // the server answers code 500, no result
        // The label row is taken before the pull so it can be watched: it must show refreshing,
        // then clear after the error reply, with all 12 rows kept.
        View top = list.getRefreshableView().getAdapter().getView(0, null, list);   // pull-down label
        pullDown(list);
        assertTrue(texts(top).contains("正在刷新..."));
        waitFor(() -> !texts(top).contains("正在刷新..."));
        assertEquals(12, rows(list));
        // The bad row is removed so the next list checked sees the same articles as before.
        server.table("articles").remove(server.table("articles").length() - 1);
    }

    @Test
    public void failedLoadsEndThePullAndAreAskedAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final InfoFragment info = (InfoFragment) main.getSupportFragmentManager().findFragmentByTag("资讯");
        waitFor(() -> info.categoriesLoaded && info.subFragments[0].mainList != null && rows(info.subFragments[0].mainList) == 10);
        failuresKeepThePages(info.subFragments[0].mainList);
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        failuresKeepThePages(((ProductFragment) main.getSupportFragmentManager().findFragmentByTag("产品")).mainList);

        InfoCommentActivity comments = Robolectric.buildActivity(InfoCommentActivity.class,
                new Intent().putExtra("id", "112")).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) comments.findViewById(R.id.mList);
        waitFor(() -> rows(list) == 10);
        // The comment list reports the failed page 2 with a toast, and the retry with the restored
        // url must still bring 12.
        Constants.apiUrl = "http://127.0.0.1:1/";
        pullUp(list);
        waitForToast("网络连接失败，请稍后重试");
        Constants.apiUrl = server.apiUrl();
        pullUp(list);
        waitFor(() -> rows(list) == 12);
    }

    /**
     * Scans the table for the row whose id string matches and returns it, or null when none does.
     * It is called afresh inside waitFor, so each poll reads the table as it is then.
     */
    JSONObject find(String table, String id) throws Exception {
        for (int i = 0; i < server.table(table).length(); i++) {
            if (server.table(table).getJSONObject(i).optString("id").equals(id)) {
                return server.table(table).getJSONObject(i);
            }
        }
        return null;
    }
}
