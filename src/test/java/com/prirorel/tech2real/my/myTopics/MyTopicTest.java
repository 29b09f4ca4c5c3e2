/*
 * Tests the my-topics screen, whose two fragments hold the user's topics and replies, each in a
 * list whose item 0 is a pull-down header. The static helpers reach into the fragment fields
 * listView and mainList: pull scrolls listView to a position and sends a five-step vertical drag
 * to mainList. A negative dy pulls up to load the next page, and a positive one pulls down to
 * refresh. The edit button puts a tab in edit mode, where taps toggle check boxes instead of
 * opening details, and the fragment's delete button removes the checked rows on the server. stored
 * and checks read back the server tables and the visible check marks.
 */
package com.prirorel.tech2real.my.myTopics;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.topic.TopicDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyTopicTest extends AppTestBase {

    MyTopicActivity screen;
    MyTopicFragment mine;
    MyTopicFragment replies;

    void open() throws Exception {
        logIn("13800000000", "abc123");
        screen = Robolectric.buildActivity(MyTopicActivity.class).setup().get();
        mine = screen.fragments[0];
        replies = screen.fragments[1];
        // Ten topics fill the first page, and the replies tab holds two.
        waitForRows(mine, 10);
        waitForRows(replies, 2);
    }

    static void waitForRows(final MyTopicFragment f, final int rows) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.listView.getAdapter().getCount() == rows + 1; // + the pull-down header
            }
        });
    }

    static JSONObject row(MyTopicFragment f, int position) {
        return (JSONObject) f.listView.getItemAtPosition(position);
    }

    static void tap(MyTopicFragment f, int position) {
        // Turns the adapter position into a child index, so it works only for rows currently on
        // screen.
        f.listView.performItemClick(f.listView.getChildAt(position - f.listView.getFirstVisiblePosition()), position, 0);
    }

    /** Scrolls to the end of the list and drags it up. */
    static void pullUp(MyTopicFragment f) {
        // Scrolls to the last item and drags upward by 250 pixels in total.
        pull(f, f.listView.getCount() - 1, -50);
    }

    /** Scrolls to the row and drags the list by five steps of dy. */
    static void pull(MyTopicFragment f, int position, int dy) {
        f.listView.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Upward drags start low and downward ones high, so five steps of 50 stay within 50 to
        // 300: 300 down to 50, or 50 up to 300.
        float y = dy < 0 ? 300 : 50;
        f.mainList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 5; i++) {
            f.mainList.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, y + i * dy, 0));
        }
        f.mainList.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y + 5 * dy, 0));
    }

    boolean stored(String table, String postId) throws Exception {
        JSONArray rows = server.table(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("postId").equals(postId)) {
                return true;
            }
        }
        return false;
    }

    /** The check marks of the first two rows (those shown). */
    static String checks(MyTopicFragment f) {
        String out = "";
        for (int i = 1; i <= 2; i++) {
            // Children are indexed from the first visible position; the two marks are joined with
            // a space, giving for example "false true".
            out += (i > 1 ? " " : "") + ((CheckBox) f.listView.getChildAt(i - f.listView.getFirstVisiblePosition()).findViewById(R.id.delete_check)).isChecked();
        }
        return out;
    }

    int visible(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void myTopicsPageOpenAndDeleteInEditMode() throws Exception {
        open();
        // Position 1 is the first data row, post 11.
        assertEquals("11", row(mine, 1).getString("postId"));
        assertTrue(texts(mine.getView()).contains("硬件交流话题11"));
        pullUp(mine);
        // Pulling up at the end adds page two, which holds one more topic.
        waitForRows(mine, 11);
        tap(mine, 1);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("11", new JSONObject(intent.getStringExtra("topicJson")).getString("postId"));

        screen.findViewById(R.id.edit_button).performClick();
        // Scrolled back to the top after the pull-up, so that child 1 is the first data row again.
        mine.listView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View first = mine.listView.getChildAt(1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.delete_check).getVisibility());
        assertEquals(View.VISIBLE, mine.deleteBtn.getVisibility());
        tap(mine, 1);
        tap(mine, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Both rows are checked; deleting them removes posts 11 and 10 and leaves 9.
        assertEquals("true true", checks(mine));
        mine.deleteBtn.performClick();
        waitForRows(mine, 9);
        assertFalse(stored("topics", "11") || stored("topics", "10"));
        assertTrue(stored("topics", "9"));
        // After a delete the screen leaves edit mode: the edit button is back, and cancel and
        // delete are hidden.
        assertEquals(View.VISIBLE, visible(R.id.edit_button));
        assertEquals(View.GONE, visible(R.id.cancel_button));
        assertEquals(View.GONE, mine.deleteBtn.getVisibility());
    }

    @Test
    public void myRepliesOpenTheirTopicAndDeleteFromTheRepliesTab() throws Exception {
        open();
        ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("r101", row(replies, 1).getString("guid"));
        tap(replies, 1);
        // A reply row opens its topic, passing the id in the topicId extra.
        assertEquals("12", shadowOf(screen).getNextStartedActivity().getStringExtra("topicId"));

        screen.findViewById(R.id.edit_button).performClick();
        tap(replies, 2);
        replies.deleteBtn.performClick();
        waitForRows(replies, 1);
        // The reply in row 2 (postId 105) is gone, while 101 remains.
        assertFalse(stored("replies", "105"));
        assertTrue(stored("replies", "101"));
    }

    @Test
    public void cancelLeavesEditModeAndClearsTheChoiceAndPagingEndsWithNoMore() throws Exception {
        open();
        screen.findViewById(R.id.edit_button).performClick();
        // Edit mode hides the back button.
        assertEquals(View.GONE, visible(R.id.left_back));
        tap(mine, 1);
        screen.findViewById(R.id.cancel_button).performClick();
        assertEquals(View.VISIBLE, visible(R.id.edit_button));
        assertEquals(View.GONE, mine.deleteBtn.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel hides the check boxes again, and a tap then opens the topic instead of checking
        // it.
        assertEquals(View.GONE, mine.listView.getChildAt(1).findViewById(R.id.delete_check).getVisibility());
        tap(mine, 1); // opens the topic again
        assertEquals(TopicDetailActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.edit_button).performClick();
        tap(mine, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Only row 2 is checked: the tap made before cancel was dropped.
        assertEquals("false true", checks(mine));
        mine.deleteBtn.performClick();
        // After post 10 is deleted, row 2 becomes post 9.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return row(mine, 2).getString("postId").equals("9");
            }
        });
        assertTrue(stored("topics", "11") && !stored("topics", "10"));

        pullUp(mine); // the ten left fill page 1
        waitForToast("没有更多了");
        // Ten topics plus the header: the empty next page adds nothing.
        assertEquals(11, mine.listView.getAdapter().getCount());

        server.stop();
        screen.findViewById(R.id.edit_button).performClick();
        tap(mine, 1);
        mine.deleteBtn.performClick();
        waitForToast("网络连接失败，请稍后重试");
        // A failed delete keeps edit mode on.
        assertEquals(View.VISIBLE, visible(R.id.cancel_button));
    }

    @Test
    public void aFailedPageKeepsTheListAndIsAskedForAgain() throws Exception {
        open();
        JSONArray topics = server.table("topics");
        topics.put("broken"); // the server answers with an error and no result
        pullUp(mine);
        waitForToast("网络连接失败，请稍后重试");
        topics.remove(topics.length() - 1);
        pullUp(mine); // page 2 again
        waitForRows(mine, 11);

        ShadowToast.reset();
        topics.put("broken");
        pull(mine, 0, 50); // pull down
        waitForToast("网络连接失败，请稍后重试");
        // Eleven topics plus the header stay shown after the failed refresh.
        assertEquals(12, mine.listView.getAdapter().getCount());
    }
}
