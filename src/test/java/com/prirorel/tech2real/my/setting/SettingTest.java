/*
 * Covers the settings screens: settings and logout, the account details, the screens that change
 * the HiMaker id, phone, email and password, and the about screen. Small helpers click, type, read
 * text and poll until a view shows or an activity finishes. open clicks a row, asserts which
 * activity that click started and builds it from the same intent, so each screen gets the extras a
 * user's navigation gives it. Results go back to the account screen through receiveResult to check
 * that it refreshes. logsIn calls the login API directly through JSONUtil and reads
 * results.success, which lets tests check credentials and end the app's session without the UI.
 */
package com.prirorel.tech2real.my.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.TreatyActivity;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.JSONUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestBase {

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the view is VISIBLE, used for frames that appear after a server reply.
     */
    static void waitShown(final Activity a, final int id) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Polls until the activity is finishing, used where a screen closes only after its request
     * succeeds.
     */
    static void waitFinished(final Activity a) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** Opens the screen the click starts for a result, as the user reaches it. */
    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        click(from, id);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails fast if the click started a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    SettingMyAccountSettingActivity openAccount() {
        SettingMyAccountSettingActivity account = Robolectric.buildActivity(SettingMyAccountSettingActivity.class).setup().get();
        // Returns only after the latest dialog has closed, that is after the account request has
        // completed or failed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing(); // the loading dialog
            }
        });
        return account;
    }

    static boolean logsIn(String phone, String password) throws Exception {
        List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("method", "loginByPhone"),
                new BasicNameValuePair("phone", phone), new BasicNameValuePair("password", password));
        // Returns true only when success equals 1; any other value counts as a refused login.
        return JSONUtil.requestJson(Constants.apiUrl, params, null, 0L).getJSONObject("results").getInt("success") == 1;
    }

    @Test
    public void settingsShowsTheVersionLabelAndLogoutShowsNotLoggedInOnMyTab() throws Exception {
        logIn("13800000000", "abc123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小创", text(main, R.id.my_nickname));
        click(main, R.id.my_setting_layout);
        Intent intent;
        while (!(intent = shadowOf(main).getNextStartedActivity()).getComponent().getClassName().endsWith("SettingActivity")) ;
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The settings screen labels the version type rather than showing a number.
        assertEquals("内测版", text(setting, R.id.current_version_type));
        assertEquals(AboutActivity.class.getName(), nextStarted(setting, R.id.about).getComponent().getClassName());
        assertEquals(SettingMyAccountSettingActivity.class.getName(),
                nextStarted(setting, R.id.myaccountsetting).getComponent().getClassName());

        click(setting, R.id.setting_exit);
        // Logout finishes settings and clears the login at once; the 我 tab shows the logged-out
        // nickname after the main screen resumes.
        assertTrue(setting.isFinishing());
        assertFalse(UserMangerHelper.isLoggedIn());
        controller.pause().resume();
        assertEquals("未登录", text(main, R.id.my_nickname));
    }

    @Test
    public void accountLoadsTheUserAndTheHiMakerIdIsSetOnlyOnce() throws Exception {
        logIn("13800000000", "abc123");
        // The email is put on the server before the account screen loads, so the shown value
        // proves it came from the server.
        server.user("13800000000").put("email", "xc@mail.example");
        SettingMyAccountSettingActivity account = openAccount();
        assertEquals("未设置", text(account, R.id.accountName));
        assertEquals("13800000000", text(account, R.id.phone));
        assertEquals("xc@mail.example", text(account, R.id.email));

        UpdateHiMakerIdActivity id = open(account, R.id.setting_modify_accountName, UpdateHiMakerIdActivity.class);
        type(id, R.id.account_name_edit, "xiaochuang");
        click(id, R.id.account_name_commit);
        // The id screen closes only after the server has stored the new id.
        waitFinished(id);
        assertEquals("xiaochuang", server.user("13800000000").getString("accountName"));
        // The result intent only names the id screen; RESULT_OK makes the account screen show the
        // new id.
        shadowOf(account).receiveResult(new Intent(account, UpdateHiMakerIdActivity.class), Activity.RESULT_OK, null);
        assertEquals("xiaochuang", text(account, R.id.accountName));
        click(account, R.id.setting_modify_accountName);
        // A second attempt is refused locally with a toast, and nothing is started.
        assertEquals("用户已设置过硬见号，不能再次设置", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void accountRulesFailedLoadLogsOutAndTheServerRefusesASecondHiMakerId() throws Exception {
        logIn("13900000000", "abc123");
        UpdateHiMakerIdActivity id = Robolectric.buildActivity(UpdateHiMakerIdActivity.class).setup().get();
        // An empty id is refused locally, without a request.
        click(id, R.id.account_name_commit);
        assertEquals("请输入硬见号", ShadowToast.getTextOfLatestToast());
        type(id, R.id.account_name_edit, "other");
        click(id, R.id.account_name_commit);
        // User 13900000000 already has the id laowang, so the server refuses the new one and keeps
        // the old.
        waitForToast("硬见号已设置，不能修改");
        assertEquals("laowang", server.user("13900000000").getString("accountName"));

        logsIn("13900000000", "abc123"); // a login elsewhere ends this session
        SettingMyAccountSettingActivity account = openAccount();
        waitForToast("登录已失效，请重新登录");
        assertTrue(account.isFinishing());
        // Result code 1000 is what the account screen returns when the session has ended, together
        // with logging out.
        assertEquals(1000, shadowOf(account).getResultCode());
        assertFalse(UserMangerHelper.isLoggedIn());
    }

    @Test
    public void accountKeepsTheLoginWhenTheServerCannotBeReached() throws Exception {
        logIn("13800000000", "abc123");
        // Unlike an expired session, an unreachable server keeps the login and the locally known
        // phone is still shown.
        server.stop();
        SettingMyAccountSettingActivity account = openAccount();
        waitForToast("获取个人信息失败");
        assertFalse(account.isFinishing());
        assertTrue(UserMangerHelper.isLoggedIn());
        assertEquals("13800000000", text(account, R.id.phone));
    }

    @Test
    public void changePhoneWithPasswordFormattedNumberAndSmsCode() throws Exception {
        logIn("13800000000", "abc123");
        SettingMyAccountSettingActivity account = openAccount();
        UpdateMobileActivity mobile = open(account, R.id.setting_modify_mobile, UpdateMobileActivity.class);
        assertEquals("13800000000", text(mobile, R.id.oldphone));
        click(mobile, R.id.change_phone);
        type(mobile, R.id.vpassword, "abc123");
        // The password must be confirmed by the server before the frame for the new number
        // appears.
        click(mobile, R.id.validate_password);
        waitShown(mobile, R.id.reset_frame);
        EditText phone = (EditText) mobile.findViewById(R.id.reset_phone);
        // Appending digit by digit lets the formatter group the number as it grows, as typing
        // would.
        for (char c : "13612345678".toCharArray()) {
            phone.append(String.valueOf(c));
        }
        assertEquals("136 1234 5678", phone.getText().toString());
        click(mobile, R.id.get_identifycode);
        waitShown(mobile, R.id.yanzheng_frame);
        // The confirmation step splits the number across three views of 3, 4 and 4 digits.
        assertEquals("136 1234 5678", text(mobile, R.id.reg_show_phone_phonesegment) + " "
                + text(mobile, R.id.reg_show_phone_prefour) + " " + text(mobile, R.id.reg_show_phone_postfour));
        type(mobile, R.id.reset_smsidentifycode, server.smsCode("13612345678"));
        click(mobile, R.id.commit_button);
        // After an accepted code the commit button's label changes, and the second click closes
        // the screen.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(mobile, R.id.commit_button).equals("完成");
            }
        });
        click(mobile, R.id.commit_button);
        assertTrue(mobile.isFinishing());
        // The user keeps guid u001 under the new number.
        assertEquals("u001", server.user("13612345678").getString("guid"));
        // Result code 0 is enough for the account screen to show the new number.
        shadowOf(account).receiveResult(new Intent(account, UpdateMobileActivity.class), 0, null);
        assertEquals("13612345678", text(account, R.id.phone));
    }

    @Test
    public void changePhoneRules() throws Exception {
        logIn("13800000000", "abc123");
        final UpdateMobileActivity mobile = Robolectric.buildActivity(UpdateMobileActivity.class).setup().get();
        click(mobile, R.id.change_phone);
        type(mobile, R.id.vpassword, "wrong1");
        click(mobile, R.id.validate_password);
        waitForToast("密码错误");
        // A wrong password keeps the new-number frame hidden.
        assertEquals(View.GONE, mobile.findViewById(R.id.reset_frame).getVisibility());
        type(mobile, R.id.vpassword, "abc123");
        click(mobile, R.id.validate_password);
        waitShown(mobile, R.id.reset_frame);

        EditText phone = (EditText) mobile.findViewById(R.id.reset_phone);
        phone.setText("1380000000099");
        assertEquals("138 0000 0000", phone.getText().toString()); // spaced, extra digits dropped
        click(mobile, R.id.get_identifycode);
        // The formatted number equals the current one, so it is refused before any code is sent.
        assertEquals("你不能设置当前正在使用的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("1361234");
        click(mobile, R.id.get_identifycode);
        // Seven digits are refused locally as an invalid number.
        assertEquals("手机号无效", ShadowToast.getTextOfLatestToast());
        click(mobile, R.id.reset_clear_phone_button);
        assertEquals("", phone.getText().toString());
        // Clearing the field also hides the clear button.
        assertEquals(View.GONE, mobile.findViewById(R.id.reset_clear_phone_button).getVisibility());

        phone.setText("13612345678");
        click(mobile, R.id.get_identifycode);
        waitShown(mobile, R.id.yanzheng_frame);
        // Picks a six-digit code that always differs from the real one, as in the registration
        // test.
        type(mobile, R.id.reset_smsidentifycode, "000000".equals(server.smsCode("13612345678")) ? "111111" : "000000");
        click(mobile, R.id.commit_button);
        waitForToast("验证码错误");
        // A wrong code leaves the stored mobile unchanged.
        assertEquals("13800000000", UserMangerHelper.getUserMobile());

        final View resend = mobile.findViewById(R.id.reg_problems);
        // Advances the main looper past 61 seconds so the resend countdown, which keeps the resend
        // view unclickable, runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isClickable()); // the countdown has ended
        resend.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !resend.isClickable(); // a new code is sent and the countdown runs again
            }
        });
    }

    @Test
    public void changeEmailIsStoredOnTheServerAndShown() throws Exception {
        logIn("13800000000", "abc123");
        SettingMyAccountSettingActivity account = openAccount();
        UpdateEmailActivity email = open(account, R.id.setting_modify_email, UpdateEmailActivity.class);
        assertEquals("绑定邮箱", text(email, R.id.set_email));
        click(email, R.id.set_email);
        type(email, R.id.email, "xc@mail.example");
        click(email, R.id.set_email);
        waitFinished(email);
        assertEquals("xc@mail.example", server.user("13800000000").getString("email"));
        shadowOf(account).receiveResult(new Intent(account, UpdateEmailActivity.class), 0, null);
        assertEquals("xc@mail.example", text(account, R.id.email));
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheRulesThenOnlyTheNewOneLogsIn() throws Exception {
        logIn("13800000000", "abc123");
        final UpdatePasswordActivity password = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        click(password, R.id.commitButton);
        // An empty old password is refused locally, before any request.
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(password, R.id.oldPsText, "wrong1");
        click(password, R.id.commitButton);
        waitForToast("密码错误");
        type(password, R.id.oldPsText, "abc123");
        click(password, R.id.commitButton);
        // The new-password fields appear only after the server accepts the old password.
        waitShown(password, R.id.ps1);

        // Each row holds password1, password2 and the expected toast: 5 and 17 characters fail the
        // length rule, an underscore fails the character rule, and differing entries fail the
        // match. The 17-character row is refused for length even with password2 empty, so length
        // is checked before the match.
        String[][] refused = {{"abc12", "abc12", "密码要在6-16位"}, {"abcdefgh123456789", "", "密码要在6-16位"},
                {"abc_123", "abc_123", "密码应为数字或字母"}, {"abc1234", "abc1235", "两次密码不一致"}};
        for (String[] r : refused) {
            type(password, R.id.password1, r[0]);
            type(password, R.id.password2, r[1]);
            click(password, R.id.commitButton);
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        // Nine letters and digits pass every rule.
        type(password, R.id.password1, "newPass16");
        type(password, R.id.password2, "newPass16");
        click(password, R.id.commitButton);
        waitFinished(password);
        assertTrue(ShadowToast.showedToast("密码修改成功"));
        // Only the new password logs in afterwards.
        assertFalse(logsIn("13800000000", "abc123"));
        assertTrue(logsIn("13800000000", "newPass16"));
    }

    @Test
    public void aboutShowsTheVersionOffersTheUpdateAndOpensTheLogAndTheAgreement() throws Exception {
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("硬见 tech2real 1.0.0 内测版", text(about, R.id.version));
        click(about, R.id.version);
        // Tapping the version line switches it to a form joined by an underscore, without the
        // version type.
        assertEquals("硬见 tech2real_1.0.0", text(about, R.id.version));

        click(about, R.id.checkUpdate);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The server first reports 2.0.0; setVersion then makes it report 1.0.0, so the next check
        // finds nothing newer.
        assertEquals("发现新版本：2.0.0\n是否更新？", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        server.setVersion(1, "1.0.0");
        click(about, R.id.checkUpdate);
        waitForToast("已是最新版本");

        VersionLogActivity log = Robolectric.buildActivity(VersionLogActivity.class,
                nextStarted(about, R.id.versionLog)).setup().get();
        // The log URL carries a query string, so only its start is compared.
        assertTrue(loadedUrl(log).startsWith(server.baseUrl() + "/html/version/versionLog.html?"));
        TreatyActivity treaty = Robolectric.buildActivity(TreatyActivity.class,
                nextStarted(about, R.id.webview_frame)).setup().get();
        assertEquals(server.baseUrl() + "/html/treaty/treaty.html", loadedUrl(treaty));
    }

    @Test
    public void aboutReportsAFailedUpdateCheck() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        server.stop();
        click(about, R.id.checkUpdate);
        // A failed check shows the no-new-version toast and no dialog.
        waitForToast("没有新版本");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    static Intent nextStarted(Activity from, int id) {
        click(from, id);
        return shadowOf(from).getNextStartedActivity();
    }

    static String loadedUrl(Activity a) {
        // The screen's WebView is the first child of the frame.
        WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.webview_frame)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }
}
