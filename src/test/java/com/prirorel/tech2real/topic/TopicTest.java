/*
 * Robolectric tests for the 话题 tab: its board pages, topic detail with likes and replies, posting
 * a new topic, and recovery when the server is stopped or returns errors. Pull and row-count
 * helpers come from InformationTest. The tests assert both what the views show and what the
 * server's tables, read through server.table, hold after each action. TopicFragment keeps the
 * current board and a refresh flag in static fields that carry across activities, so they are
 * cleared before each test. Lambdas passed to waitFor poll until the expected rows, counts or
 * stored values appear.
 */
package com.prirorel.tech2real.topic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import prirorel.tech2real.R;

import static com.prirorel.tech2real.information.InformationTest.pullDown;
import static com.prirorel.tech2real.information.InformationTest.pullUp;
import static com.prirorel.tech2real.information.InformationTest.rows;
import static com.prirorel.tech2real.information.InformationTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicTest extends AppTestBase {

    @Before
    public void resetStatics() {
        // Without this, a board chosen in one test would still count as current in the next;
        // newTopicRulesAndFailures asserts that boardGuid stays null.
        TopicFragment.boardGuid = null;
        TopicFragment.boardName = null;
        TopicFragment.needRefresh = false;
    }

    private MainActivity openTopicTab() {
        // Tab index 5 is the 话题 tab. Idling lets its fragment attach and start loading boards, but
        // callers must still wait for the pages.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(5);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The list of one board's page in the 话题 tab. */
    private static PullToRefreshListView boardList(MainActivity main, String guid) {
        // Searches the child fragments of the fragment tagged 话题 for the page whose arguments name
        // this board and whose list exists. It returns null until that view is created, which is
        // why callers wait on it being non-null.
        TopicFragment topics = (TopicFragment) main.getSupportFragmentManager().findFragmentByTag("话题");
        for (Fragment f : topics.getChildFragmentManager().getFragments()) {
            if (f instanceof TopicSubFragment && guid.equals(f.getArguments().getString(TopicSubFragment.boardGuidKey))
                    && ((TopicSubFragment) f).mainList != null) {
                return ((TopicSubFragment) f).mainList;
            }
        }
        return null;
    }

    /**
     * Scans from the end, so when several rows match, the most recently added one is returned; a
     * reply just posted is found before older rows. optString yields an empty string for rows
     * lacking the key, so such rows never match a non-empty value; null means no match.
     */
    private JSONObject row(String table, String key, String value) throws Exception {
        JSONArray rows = server.table(table);
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** Types into the shown PopCommentDialog and sends. */
    private static void sendComment(String text) {
        // Takes the latest dialog shown, so it must follow the click that opened the comment
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_edit)).setText(text);
        dialog.findViewById(R.id.comment_send).performClick();
    }

    /** True while the list shows its loading label (the header row or the footer) after a pull. */
    private static boolean pulling(PullToRefreshListView list) {
        // The header is read at adapter position 0, and the footer label anywhere in the outer
        // view's texts. Waiting for this to turn false marks a pull's reply as handled even when
        // the rows did not change.
        return texts(list.getRefreshableView().getAdapter().getView(0, null, null)).contains("正在刷新...")
                || texts(list).contains("正在加载...");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void topicTabListsBoardsPagesOpensTopicAndCaches() throws Exception {
        final MainActivity main = openTopicTab();
        // Board b1 is the first page shown, as the boardGuid check below confirms; the wait covers
        // both its view being created and its ten rows arriving.
        waitFor(() -> boardList(main, "b1") != null && rows(boardList(main, "b1")) == 10);
        final PullToRefreshListView list = boardList(main, "b1");
        View tab = main.getSupportFragmentManager().findFragmentByTag("话题").getView();
        assertTrue(texts(tab).containsAll(Arrays.asList("硬件交流", "项目展示", "求助问答", "硬件交流话题12")));
        assertEquals("b1", TopicFragment.boardGuid);
        pullUp(list);
        // The first pull up adds page two, two more rows; the next pull finds nothing.
        waitFor(() -> rows(list) == 12);
        pullUp(list);
        waitForToast("没有更多了");

        // A pull down reloads page one and drops back to ten rows.
        pullDown(list);
        waitFor(() -> rows(list) == 10);
        // Opening the first row raises that topic's stored view count from 31 to 32 and starts the
        // detail page with the topic passed as JSON.
        list.getRefreshableView().performItemClick(null, 1, 1);
        waitFor(() -> row("topics", "guid", "t12").optInt("viewCount") == 32);
        assertEquals("t12", new JSONObject(started(main, TopicDetailActivity.class).getStringExtra("topicJson")).getString("guid"));

        // With the server stopped, a fresh main activity still shows the board names and a topic
        // title, so the tab shows data kept from the earlier load.
        server.stop();
        MainActivity again = openTopicTab();
        View cached = again.getSupportFragmentManager().findFragmentByTag("话题").getView();
        assertTrue(texts(cached).containsAll(Arrays.asList("硬件交流", "求助问答", "硬件交流话题12")));
    }

    @Test
    public void topicDetailLikesCommentsAndAnswersReplies() throws Exception {
        logIn("13800000000", "abc123");
        final TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicJson", row("topics", "guid", "t12").toString())).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.mList);
        // Topic t12 starts with three replies, two likes and 31 views.
        waitFor(() -> rows(list) == 3);
        assertTrue(texts(detail).containsAll(Arrays.asList("硬件交流话题12", "硬件老王", "回复阿芳：后来怎么解决的？")));
        assertEquals(Arrays.asList("2", "31", "3"), Arrays.asList(text(detail, R.id.topic_praise_num),
                text(detail, R.id.topic_browse_num), text(detail, R.id.topic_comment_num)));
        // The first click likes the topic, raising the count from two to three.
        detail.findViewById(R.id.topic_praise_icon).performClick();
        waitFor(() -> row("topics", "guid", "t12").optInt("likeCount") == 3);
        assertEquals("3", text(detail, R.id.topic_praise_num));
        detail.findViewById(R.id.topic_praise_icon).performClick();
        // The second click unlikes it. The user's latest like row is now the one for t11, so the
        // t12 row was removed.
        waitFor(() -> row("topics", "guid", "t12").optInt("likeCount") == 2 && row("likes", "userGuid", "u001").optString("postGuid").equals("t11"));
        assertEquals("2", text(detail, R.id.topic_praise_num));

        // A plain comment is stored with replyPostId 12, the topic's own post id, and the comment
        // count rises to four.
        detail.findViewById(R.id.comment_frame).performClick();
        sendComment("我来说两句");
        waitFor(() -> rows(list) == 4 && texts(list).contains("我来说两句"));
        assertEquals("12", row("replies", "content", "我来说两句").getString("replyPostId"));
        assertEquals("4", text(detail, R.id.topic_comment_num));

        list.getRefreshableView().performItemClick(null, 2, 2);   // r103, by 硬件老王
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking a reply opens the dialog addressed to that reply's author. The sent text shows
        // with the 回复…： prefix and is stored against reply 103.
        assertEquals("回复硬件老王：", ((EditText) dialog.findViewById(R.id.comment_edit)).getHint().toString());
        sendComment("换了电源就好了");
        waitFor(() -> texts(list).contains("回复硬件老王：换了电源就好了"));
        assertEquals("103", row("replies", "content", "换了电源就好了").getString("replyPostId"));
        pullUp(list);
        waitForToast("没有更多了");
        // Five rows with nothing more to load means no further page exists.
        assertEquals(5, rows(list));
    }

    @Test
    public void topicDetailByIdShowsTheUsersLikeOrClosesWhenGone() throws Exception {
        logIn("13800000000", "abc123");   // u001 likes t11 (postId 11)
        final TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicId", "11")).setup().get();
        // Loaded by id, the title and the two replies come from the server rather than from JSON
        // in the intent.
        waitFor(() -> text(detail, R.id.topic_title).equals("硬件交流话题11") && rows((PullToRefreshListView) detail.findViewById(R.id.mList)) == 2);
        // The count of 1 shows that the page knew the user already liked t11. The click then
        // removes that like: the like row is deleted and the count drops to 0.
        assertEquals("1", text(detail, R.id.topic_praise_num));
        detail.findViewById(R.id.topic_praise_icon).performClick();
        waitFor(() -> row("topics", "guid", "t11").optInt("likeCount") == 0 && row("likes", "userGuid", "u001") == null);
        assertEquals("0", text(detail, R.id.topic_praise_num));

        // An id with no topic toasts and finishes the page.
        TopicDetailActivity gone = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicId", "999")).setup().get();
        waitForToast("该话题已被删除");
        assertTrue(gone.isFinishing());
    }

    @Test
    public void topicDetailLoggedOutShowsTheLoginPrompt() throws Exception {
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicJson", row("topics", "guid", "t12").toString())).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.mList);
        waitFor(() -> rows(list) == 3);
        list.getRefreshableView().performItemClick(null, 1, 1);   // answer a reply, then like, then comment
        // The 0 ends the loop. Each pass checks the prompt raised by the previous action and then
        // fires the next, for three prompts in all; the server's like count and the one on screen
        // stay at two.
        for (int id : new int[]{R.id.topic_praise_icon, R.id.comment_frame, 0}) {
            assertEquals("您尚未登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            ShadowAlertDialog.reset();
            if (id != 0) {
                detail.findViewById(id).performClick();
            }
        }
        assertEquals(2, row("topics", "guid", "t12").optInt("likeCount"));
        assertEquals("2", text(detail, R.id.topic_praise_num));
    }

    @Test
    public void tabsShowTheirListsOnReturnAndANewTopicShowsOnItsBoard() throws Exception {
        logIn("13800000000", "abc123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        FragmentTabHost host = (FragmentTabHost) main.findViewById(R.id.tab_host);
        host.setCurrentTab(5);
        // Board b2 holds one topic. Clicking the 求助问答 label in the tab strip moves the pager to
        // that board.
        waitFor(() -> boardList(main, "b2") != null && rows(boardList(main, "b2")) == 1);
        for (View tab : findAll(main.findViewById(R.id.tabs), View.NO_ID)) {
            if (tab instanceof TextView && ((TextView) tab).getText().toString().equals("求助问答")) {
                tab.performClick();
            }
        }
        // each tab, visited again and again, shows its list; 话题 comes back on 求助问答
        final String[] shown = {"硬件众筹复盘：一次失败的教训", "3D打印机套件", "国际硬件博览会", "", "我的收藏", "电源纹波怎么降？"};
        final View content = main.findViewById(R.id.main_content);
        host.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();   // 产品 opens and is left before its first page comes
        // The sequence visits every tab, with quick returns, and after each switch waits for a
        // text only that tab shows. Tab 3 is checked by counting the three rows of its
        // org_type_list instead.
        for (final int tab : new int[]{0, 1, 0, 5, 2, 3, 4, 5, 3, 1, 2, 4, 0, 5}) {
            host.setCurrentTab(tab);
            waitFor(() -> tab == 3 ? ((ListView) content.findViewById(R.id.org_type_list)).getCount() == 3
                    : texts(content).contains(shown[tab]));
        }
        // Back on 话题, the pager is still on item 2 and the current board is still b3.
        assertEquals(2, ((ViewPager) content.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("b3", TopicFragment.boardGuid);
        main.findViewById(R.id.topic_new).performClick();
        NewTopicActivity compose = Robolectric.buildActivity(NewTopicActivity.class,
                started(main, NewTopicActivity.class)).setup().get();
        // The compose page opens on the current board.
        assertEquals("求助问答", text(compose, R.id.board_name));

        ((EditText) compose.findViewById(R.id.new_topic_title)).setText("舵机抖动怎么办");
        ((EditText) compose.findViewById(R.id.new_topic_content)).setText("换了电源还是抖。");
        // The counters count down from their limits: a seven-character title leaves 9, so the
        // title limit is 16, and eight characters of content leave 192 of 200.
        assertEquals("9", text(compose, R.id.title_left_words));
        assertEquals("剩余192字", text(compose, R.id.content_leftWords));
        for (int i : new int[]{1, 2}) {   // 项目展示, then back to 求助问答
            compose.findViewById(R.id.new_topic_board).performClick();
            // The picker is started for a result, which is delivered back by hand with the code
            // and intent the picker set; row i chooses the board.
            Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
            final NewTopicBoardSelectActivity boards = Robolectric.buildActivity(NewTopicBoardSelectActivity.class, pick).setup().get();
            waitFor(() -> boards.listView.getCount() == 3);
            boards.listView.performItemClick(null, i, i);
            shadowOf(compose).receiveResult(pick, shadowOf(boards).getResultCode(), shadowOf(boards).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i == 1 ? "项目展示" : "求助问答", text(compose, R.id.board_name));
        }

        // Pausing the main activity before the commit lets the later resume pick up the new topic.
        controller.pause();
        compose.findViewById(R.id.commit_new_topic).performClick();
        waitFor(() -> compose.isFinishing());
        JSONObject stored = row("topics", "title", "舵机抖动怎么办");
        // The stored row keeps the finally chosen board b3, the content and the logged-in author
        // u001.
        assertEquals(Arrays.asList("b3", "换了电源还是抖。", "u001"), Arrays.asList(stored.getString("boardGuid"),
                stored.getString("content"), stored.getString("createUserGuid")));

        controller.resume();
        final PullToRefreshListView b3 = boardList(main, "b3");
        // On resume, the b3 page reloads and the new topic appears at position 1, the first row
        // after the header.
        waitFor(() -> rows(b3) == 2 && ((JSONObject) b3.getRefreshableView().getItemAtPosition(1)).getString("guid").equals(stored.getString("guid")));
    }

    @Test
    public void newTopicRulesAndFailures() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.topic_new).performClick();
        // Logged out, the new-topic button shows the login prompt instead of opening the compose
        // page.
        assertEquals("您尚未登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        logIn("13800000000", "abc123");
        server.stop();
        main = openTopicTab();   // no boards came: no current board
        main.findViewById(R.id.topic_new).performClick();
        NewTopicActivity compose = Robolectric.buildActivity(NewTopicActivity.class,
                started(main, NewTopicActivity.class)).setup().get();
        EditText title = (EditText) compose.findViewById(R.id.new_topic_title);
        EditText content = (EditText) compose.findViewById(R.id.new_topic_content);
        TextView commit = (TextView) compose.findViewById(R.id.commit_new_topic);
        // A title of only spaces counts as empty.
        title.setText("   ");
        commit.performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        // Commit checks run in the order title, content, board and report the first one that
        // fails. A twenty-character title is cut to 16, leaving 0.
        title.setText("一二三四五六七八九十一二三四五六七八九十");
        assertEquals(16, title.length());
        assertEquals("0", text(compose, R.id.title_left_words));
        commit.performClick();
        assertEquals("描述不能为空", ShadowToast.getTextOfLatestToast());
        // Content of 250 characters is held to the 200 limit, leaving 0.
        content.setText(new String(new char[250]).replace('\0', '字'));
        assertEquals("剩余0字", text(compose, R.id.content_leftWords));
        commit.performClick();
        assertEquals("类别不能为空", ShadowToast.getTextOfLatestToast());

        compose.findViewById(R.id.new_topic_board).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        // The picker itself fails to load boards and toasts; the board b1 is then delivered to the
        // compose page by hand.
        Robolectric.buildActivity(NewTopicBoardSelectActivity.class, pick).setup();
        waitForToast("网络连接失败，请稍后重试");
        ShadowToast.reset();
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("boardGuId", "b1").putExtra("boardName", "硬件交流"));
        // With the server stopped the post fails: the compose page stays open and the static board
        // is never set.
        commit.performClick();
        waitForToast("网络连接失败，请稍后重试");
        assertTrue(!compose.isFinishing());
        assertNull(TopicFragment.boardGuid);
    }

    @Test
    public void topicTabSurvivesFailedLoads() throws Exception {
        logIn("13800000000", "abc123");
        Constants.apiUrl = "http://127.0.0.1:1/";   // the boards request fails: no pages
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Restored so that the post itself reaches the server.
        Constants.apiUrl = server.apiUrl();
        main.findViewById(R.id.topic_new).performClick();
        final NewTopicActivity compose = Robolectric.buildActivity(NewTopicActivity.class,
                started(main, NewTopicActivity.class)).setup().get();
        ((EditText) compose.findViewById(R.id.new_topic_title)).setText("还没有板块");
        ((EditText) compose.findViewById(R.id.new_topic_content)).setText("先发一帖");
        compose.findViewById(R.id.new_topic_board).performClick();
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("boardGuId", "b1").putExtra("boardName", "硬件交流"));
        controller.pause();
        compose.findViewById(R.id.commit_new_topic).performClick();
        waitFor(() -> compose.isFinishing());
        controller.resume();   // the reload waits for pages

        final MainActivity tab = openTopicTab();
        // A new main activity loads the boards and shows b1's first ten rows, out of thirteen
        // topics now stored.
        waitFor(() -> boardList(tab, "b1") != null && rows(boardList(tab, "b1")) == 10);
        final PullToRefreshListView list = boardList(tab, "b1");
        JSONArray topics = server.table("topics");
        topics.put("broken");   // topic lists now fail with code 500 and no result
        pullDown(list);
        // Each failed pull must end its loading state and leave the ten rows unchanged.
        waitFor(() -> !pulling(list));
        pullUp(list);
        waitFor(() -> !pulling(list));
        topics.remove(topics.length() - 1);
        assertEquals(10, rows(list));
        pullUp(list);   // page 2 again
        // Page two now holds three rows: twelve earlier topics plus the one just posted make 13.
        waitFor(() -> rows(list) == 13);
    }

    @Test
    public void topicDetailRecoversFromFailedLoads() throws Exception {
        logIn("13800000000", "abc123");
        JSONArray topics = server.table("topics");
        topics.put("broken");   // the look-up by id now fails with code 500
        TopicDetailActivity byId = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicId", "11")).setup().get();
        waitForToast("服务器错误");
        // The failed look-up leaves the title empty.
        assertEquals("", text(byId, R.id.topic_title));
        topics.remove(topics.length() - 1);

        JSONArray replies = server.table("replies");
        // Eight added replies on post 12 bring t12 to eleven replies, ten of them on page one.
        for (int i = 0; i < 8; i++) {
            replies.put(new JSONObject().put("guid", "r9" + i).put("parentPostId", "12").put("content", "楼" + i).put("createTime", 1710300000000L + i));
        }
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicJson", row("topics", "guid", "t12").toString())).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.mList);
        waitFor(() -> rows(list) == 10);
        replies.put("broken");   // reply pages now fail: pull down, then pull up
        // Each failed pull, first down and then up, must toast the server error and clear its
        // loading state without changing the rows.
        for (boolean down : new boolean[]{true, false}) {
            ShadowToast.reset();
            if (down) pullDown(list); else pullUp(list);
            waitForToast("服务器错误");
            waitFor(() -> !pulling(list));
        }
        replies.remove(replies.length() - 1);
        pullUp(list);   // page 2 again
        // Page two then brings the eleventh reply.
        waitFor(() -> rows(list) == 11);

        server.stop();   // a like that cannot be sent is undone
        detail.findViewById(R.id.topic_praise_icon).performClick();
        // The wait ends when the count reads two, the value before the click.
        waitFor(() -> text(detail, R.id.topic_praise_num).equals("2"));
    }
}
