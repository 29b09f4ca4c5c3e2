/*
 * Checks the 我 tab of the main screen in both login states, and the feedback screen it leads to.
 * openMyTab builds MainActivity, switches its tab host to index 4, runs the main looper and drains
 * every started intent, so later getNextStartedActivity calls see only what the test's own clicks
 * start. ENTRIES and the opened array in the first test are index-aligned: entry i must open class
 * i when logged in, and every entry must raise a login prompt when logged out. The feedback tests
 * read the stored content from the server's feedback table and stop the server to force a failed
 * send.
 */
package com.prirorel.tech2real.my;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.my.collection.MyCollectionActivity;
import com.prirorel.tech2real.my.myTopics.MyTopicActivity;
import com.prirorel.tech2real.my.myprofile.MyInformationActivity;
import com.prirorel.tech2real.my.setting.SettingActivity;
import com.prirorel.tech2real.ui.activity.base.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyTest extends AppTestBase {

    /**
     * Clickable rows of the tab, in the same order as the activity classes expected in the first
     * test; a new row needs its class at the same index there.
     */
    static final int[] ENTRIES = {R.id.my_account_layout, R.id.my_collection_layout, R.id.my_topic_layout,
            R.id.my_setting_layout, R.id.my_feedback_layout};

    /** MainActivity on its 我 tab, with the StartupActivity it starts taken off the started list. */
    public static MainActivity openMyTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(4);
        // Runs pending main-looper work so the tab switch and its fragment take effect before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myTabPromptsForLoginWhenLoggedOutAndShowsTheUserWhenLoggedIn() throws Exception {
        MainActivity main = openMyTab();
        assertEquals("未登录", text(main, R.id.my_nickname));
        assertEquals("硬见号：未设置", text(main, R.id.my_account_name));
        AlertDialog previous = null;
        for (int id : ENTRIES) {
            main.findViewById(id).performClick();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // Each click must raise a new dialog, not leave the previous one as the latest; this
            // catches an entry that shows nothing.
            assertNotSame(previous, prompt);
            assertTrue(prompt.isShowing());
            assertEquals("您尚未登录", shadowOf(prompt).getTitle().toString());
            prompt.dismiss();
            previous = prompt;
        }
        // While logged out, none of the entries starts a screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        logIn("13900000000", "abc123");
        // A new MainActivity is built after logIn so the tab is set up with the logged-in user.
        main = openMyTab();
        assertEquals("硬件老王", text(main, R.id.my_nickname));
        assertEquals("硬见号：laowang", text(main, R.id.my_account_name));
        assertNotNull(((ImageView) main.findViewById(R.id.my_faceImageView)).getDrawable());
        Class<?>[] opened = {MyInformationActivity.class, MyCollectionActivity.class, MyTopicActivity.class,
                SettingActivity.class, SuggestActivity.class};
        for (int i = 0; i < ENTRIES.length; i++) {
            main.findViewById(ENTRIES[i]).performClick();
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void feedbackIsStoredAndTheFinishDialogClosesTheScreen() throws Exception {
        logIn("13800000000", "abc123");
        final SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        ((EditText) suggest.findViewById(R.id.normal_input)).setText("希望增加夜间模式");
        suggest.findViewById(R.id.sent).performClick();
        // The send is asynchronous, so the test polls the activity's dialog field until it shows
        // before reading the server table.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return suggest.dialog.isShowing();
            }
        });
        assertEquals("希望增加夜间模式", server.table("feedback").getJSONObject(0).getString("content"));
        assertEquals("13800000000", server.table("feedback").getJSONObject(0).getString("userMobile"));
        suggest.dialog.findViewById(R.id.suggest_confirm).performClick();
        assertTrue(suggest.isFinishing());
    }

    @Test
    public void feedbackRefusesEmptyContentAndReportsAFailedSend() throws Exception {
        logIn("13800000000", "abc123");
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        // Empty content is refused locally, so the toast is checked at once without waiting.
        suggest.findViewById(R.id.sent).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());

        // With the server stopped the request fails, and the feedback table stays empty.
        server.stop();
        ((EditText) suggest.findViewById(R.id.normal_input)).setText("内容");
        suggest.findViewById(R.id.sent).performClick();
        waitForToast("提交失败");
        assertEquals(0, server.table("feedback").length());
    }
}
