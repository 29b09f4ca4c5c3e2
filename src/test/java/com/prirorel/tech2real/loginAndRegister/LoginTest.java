/*
 * Covers the phone login screen. The tests follow the route from the startup splash into
 * DefaultLoginActivity, how the phone number is formatted while typed, and the messages for bad
 * input, refusals and a missing network. They also check the login prompt raised by features that
 * need an account. Results between activities are handed over with receiveResult, because
 * Robolectric builds each activity separately. The static helpers for typing, reading text and
 * waiting for an activity to finish are also used by PasswordResetTest.
 */
package com.prirorel.tech2real.loginAndRegister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /** Types the text one key at a time, as the keyboard does. */
    static void type(EditText edit, String text) {
        // Appending one character at a time lets a text watcher run after each key, which is how
        // the phone field inserts its spaces.
        for (char c : text.toCharArray()) {
            edit.append(String.valueOf(c));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the activity has called finish, for screens that close after a background reply.
     */
    static void waitForFinish(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private DefaultLoginActivity openLogin() {
        return Robolectric.buildActivity(DefaultLoginActivity.class).setup().get();
    }

    private void submit(DefaultLoginActivity login, String phone, String password) {
        // The phone is cleared and typed key by key so its formatting applies; the password is set
        // in one go.
        EditText phoneEdit = (EditText) login.findViewById(R.id.login_phone);
        phoneEdit.setText("");
        type(phoneEdit, phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_login_button).performClick();
    }

    @Test
    public void phoneLoginFromTheSplashSignsIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity first starts the splash for a result; that result is passed back by hand,
        // and main then opens the login screen for a result.
        ShadowActivity.IntentForResult startup = shadowOf(main).getNextStartedActivityForResult();
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class, startup.intent).setup().get();
        splash.findViewById(R.id.startup_login).performClick();
        shadowOf(main).receiveResult(startup.intent, shadowOf(splash).getResultCode(), null);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        DefaultLoginActivity login = Robolectric.buildActivity(DefaultLoginActivity.class, opened.intent).setup().get();

        EditText phoneEdit = (EditText) login.findViewById(R.id.login_phone);
        type(phoneEdit, "1380000");
        assertEquals("138 0000", phoneEdit.getText().toString());
        // "1380000" already shows as "138 0000". The next five keys would make 12 digits, but the
        // field stops at 11 grouped 3-4-4, so the final 9 is not kept.
        type(phoneEdit, "00009");
        assertEquals("138 0000 0000", phoneEdit.getText().toString());
        ((EditText) login.findViewById(R.id.login_password)).setText("abc123");
        login.findViewById(R.id.login_login_button).performClick();

        waitForToast("登录成功");
        assertTrue(login.isFinishing());
        // A successful login must finish with result code 1, store the mobile and user guid u001,
        // and broadcast ACTION_USER_LOGIN.
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals("13800000000", UserMangerHelper.getUserMobile());
        assertEquals("u001", UserMangerHelper.getUserGuid());
        boolean broadcast = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast |= MainActivity.ACTION_USER_LOGIN.equals(sent.getAction());
        }
        assertTrue(broadcast);
        // Result 1 is passed back to main, which must stay open.
        shadowOf(main).receiveResult(opened.intent, 1, null);
        assertFalse(main.isFinishing());

        // next time the saved phone is filled in, even after logging out
        UserMangerHelper.logout();
        assertEquals("138 0000 0000", text(openLogin(), R.id.login_phone));
    }

    @Test
    public void badInputAndRefusalsToastTheirMessage() {
        DefaultLoginActivity login = openLogin();
        // Each case is read from the latest toast at once, with no waiting: an empty password, an
        // empty phone and a 10-digit phone are refused on the screen itself.
        submit(login, "13800000000", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        submit(login, "", "abc123");
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        submit(login, "1380000000", "abc123");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // The server refuses a wrong password: the screen stays open and nobody is logged in.
        submit(login, "13800000000", "wrong1");
        waitForToast("密码错误");
        assertFalse(login.isFinishing());
        assertFalse(UserMangerHelper.isLoggedIn());

        // With the server stopped, the request fails with a general failure toast. Without an
        // active network, a different message appears at once.
        server.stop();
        submit(login, "13800000000", "abc123");
        waitForToast("登录失败");

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(login, "13800000000", "abc123");
        assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(UserMangerHelper.isLoggedIn());
    }

    private static void clickLogin() {
        // Checks the prompt's title, presses its positive button, and idles so the login screen's
        // start is recorded.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您尚未登录", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginPromptOpensLoginAndACancelledOneEndsMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivityForResult(); // the splash
        FragmentTabHost host = (FragmentTabHost) main.findViewById(R.id.tab_host);

        // from a fragment (我 tab, 我的收藏): the fragment gets the result; MainActivity stays
        host.setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.my_collection_layout).performClick();
        clickLogin();
        ShadowActivity.IntentForResult fromFragment = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DefaultLoginActivity.class.getName(), fromFragment.intent.getComponent().getClassName());
        // A cancelled login from the fragment route leaves MainActivity open.
        shadowOf(main).receiveResult(fromFragment.intent, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());

        // from the activity (new-topic button on the 话题 tab)
        host.setCurrentTab(5);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.topic_new).performClick();
        clickLogin();
        ShadowActivity.IntentForResult fromMain = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DefaultLoginActivity.class.getName(), fromMain.intent.getComponent().getClassName());
        // The route from the activity uses request code 1110, and a cancel there finishes
        // MainActivity itself.
        assertEquals(1110, fromMain.requestCode);
        shadowOf(main).receiveResult(fromMain.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }
}
