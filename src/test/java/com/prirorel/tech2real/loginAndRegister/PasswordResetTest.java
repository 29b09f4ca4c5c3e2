/*
 * Checks the forgotten-password route. The login screen, switched into reset mode, takes the phone
 * and new password, sends an SMS code, and opens LoginProblemSmsIdentifyActivity. A correct code
 * there changes the password on the server, and the result passes back to close the login screen.
 * canLogIn asks the server directly, outside the UI, whether a password works. The login activity
 * is built once per test and reused by every submitReset call.
 */
package com.prirorel.tech2real.loginAndRegister;

import android.os.Looper;
import android.widget.EditText;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.util.JSONUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import prirorel.tech2real.R;

import static com.prirorel.tech2real.loginAndRegister.LoginTest.text;
import static com.prirorel.tech2real.loginAndRegister.LoginTest.type;
import static com.prirorel.tech2real.loginAndRegister.LoginTest.waitForFinish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordResetTest extends AppTestBase {

    /**
     * Built by the first submitReset and reused by later calls, so reset mode is switched on only
     * once.
     */
    private DefaultLoginActivity login;

    /** The login screen in reset mode, the phone typed and this new password submitted. */
    private void submitReset(String phone, String password) {
        if (login == null) {
            login = Robolectric.buildActivity(DefaultLoginActivity.class).setup().get();
            login.findViewById(R.id.login_problem).performClick();
        }
        EditText phoneEdit = (EditText) login.findViewById(R.id.login_phone);
        phoneEdit.setText("");
        type(phoneEdit, phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_login_button).performClick();
    }

    private LoginProblemSmsIdentifyActivity openCodeScreen(ShadowActivity.IntentForResult next) {
        assertEquals(LoginProblemSmsIdentifyActivity.class.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginProblemSmsIdentifyActivity.class, next.intent).setup().get();
    }

    /**
     * Sends loginByPhone for the fixed phone straight to Constants.apiUrl and reads
     * results.success; 1 means the password was accepted.
     */
    private boolean canLogIn(String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "loginByPhone"));
        params.add(new BasicNameValuePair("phone", "13800000000"));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("product_guid", "001"));
        JSONObject reply = JSONUtil.requestJson(Constants.apiUrl, params, null, 0L);
        return reply.optJSONObject("results").optInt("success") == 1;
    }

    @Test
    public void resetPasswordBySmsCode() {
        submitReset("13800000000", "newpass1");
        // In reset mode the button reads 下一步 and the password field is labelled 新密码.
        assertEquals("下一步", text(login, R.id.login_login_button));
        assertEquals("新密码", text(login, R.id.password_label));
        waitForToast("验证码已发送");
        final ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        // The code screen is started for a result with request code 347.
        assertEquals(347, next.requestCode);
        LoginProblemSmsIdentifyActivity sms = openCodeScreen(next);
        // The phone is shown in three views, 3, 4 and 4 digits long, which joined give the 11
        // digits back.
        assertEquals("1380000" + "0000", text(sms, R.id.reg_show_phone_phonesegment)
                + text(sms, R.id.reg_show_phone_prefour) + text(sms, R.id.reg_show_phone_postfour));

        ((EditText) sms.findViewById(R.id.reg_smsidentifycode)).setText(server.smsCode("13800000000"));
        // The code typed is the one the server sent to this phone, so the screen must finish with
        // result 1.
        sms.findViewById(R.id.reg_nextstep).performClick();
        waitForFinish(sms);
        assertEquals(1, shadowOf(sms).getResultCode());
        // That result is passed back by hand, and the login screen then finishes with result 1
        // too.
        shadowOf(login).receiveResult(next.intent, 1, null);
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());

        // Only the new password is accepted afterwards.
        assertTrue(canLogIn("newpass1"));
        assertFalse(canLogIn("abc123"));
    }

    @Test
    public void newPasswordRulesAndUnknownPhone() {
        // Length must be 6 to 16: 5 and 17 characters are refused, and an underscore is refused
        // because only digits and letters pass. An unregistered phone gets the server's toast, and
        // no code screen is started.
        submitReset("13800000000", "abc12");
        assertEquals("密码要在6-16位", ShadowToast.getTextOfLatestToast());
        submitReset("13800000000", "abcdefgh123456789");
        assertEquals("密码要在6-16位", ShadowToast.getTextOfLatestToast());
        submitReset("13800000000", "abc_123");
        assertEquals("密码应为数字或字母", ShadowToast.getTextOfLatestToast());
        submitReset("13612345678", "newpass1");
        waitForToast("手机号尚未注册");
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void wrongCodeIsRefusedAndResendWaitsSixtySeconds() {
        submitReset("13800000000", "newpass1");
        waitForToast("验证码已发送");
        final LoginProblemSmsIdentifyActivity sms = openCodeScreen(shadowOf(login).getNextStartedActivityForResult());
        String first = server.smsCode("13800000000");
        ((EditText) sms.findViewById(R.id.reg_smsidentifycode)).setText(first.equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.reg_nextstep).performClick();
        waitForToast("验证码错误");
        assertFalse(sms.isFinishing());
        // The wrong code leaves the screen open and the old password still working.
        assertTrue(canLogIn("abc123"));

        // The resend countdown: after 30 s the label shows 29 or 30 seconds left and is not
        // clickable. After 61 s in all, it offers 收不到验证码?.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(text(sms, R.id.reg_problems).matches("接收短信大约需要(29|30)秒钟"));
        assertFalse(sms.findViewById(R.id.reg_problems).isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("收不到验证码?", text(sms, R.id.reg_problems));

        // The old toast is cleared so the wait must see a new send, after which the countdown
        // starts again.
        ShadowToast.reset();
        sms.findViewById(R.id.reg_problems).performClick();
        waitForToast("验证码已发送");
        assertTrue(text(sms, R.id.reg_problems).startsWith("接收短信大约需要"));
    }
}
