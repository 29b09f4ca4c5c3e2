/*
 * Drives the phone registration screen under Robolectric, reached the way a user reaches it: by
 * tapping the register button on the login screen. Each test fills the form, then checks the
 * toasts, the user the test server stored and the result handed back to login. openFromLogin keeps
 * the login activity and the start intent in fields, so the first test can later feed the register
 * result back to the login screen with the same intent. The phone field goes through
 * LoginTest.type where its formatting matters, and through fill, which sets the whole text at
 * once, elsewhere.
 */
package com.prirorel.tech2real.loginAndRegister;

import android.widget.EditText;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import prirorel.tech2real.R;

import static com.prirorel.tech2real.loginAndRegister.LoginTest.type;
import static com.prirorel.tech2real.loginAndRegister.LoginTest.waitForFinish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {

    private DefaultLoginActivity login;
    private ShadowActivity.IntentForResult opened;

    /**
     * Builds the login screen, taps its register button and builds the register screen from the
     * intent that click started for a result. The intent is kept in opened because receiveResult
     * must later be given that same intent.
     */
    private PhoneRegisterActivity openFromLogin() {
        login = Robolectric.buildActivity(DefaultLoginActivity.class).setup().get();
        login.findViewById(R.id.login_regs_button).performClick();
        opened = shadowOf(login).getNextStartedActivityForResult();
        return Robolectric.buildActivity(PhoneRegisterActivity.class, opened.intent).setup().get();
    }

    private static void fill(PhoneRegisterActivity register, int id, String text) {
        ((EditText) register.findViewById(id)).setText(text);
    }

    @Test
    public void newPhoneRegistersAndLogsIn() {
        PhoneRegisterActivity register = openFromLogin();
        // Typed key by key rather than set whole, so the field's formatter runs as the number
        // grows; the 11 digits come out grouped 3-4-4.
        type((EditText) register.findViewById(R.id.register_phone), "13612345678");
        assertEquals("136 1234 5678", LoginTest.text(register, R.id.register_phone));
        register.findViewById(R.id.register_get_code).performClick();
        waitForToast("验证码已发送");

        // Reads back the code the test server holds for this number, so the test does not depend
        // on how codes are made.
        fill(register, R.id.register_code, server.smsCode("13612345678"));
        fill(register, R.id.register_password, "mypass1");
        register.findViewById(R.id.register_button).performClick();
        waitForFinish(register);
        // Result code 1 is then passed to the login screen below, which finishes with the same
        // code.
        assertEquals(1, shadowOf(register).getResultCode());
        assertEquals("mypass1", server.user("13612345678").optString("password"));
        assertEquals("13612345678", UserMangerHelper.getUserMobile());

        shadowOf(login).receiveResult(opened.intent, 1, null);
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void takenNumberAndWrongCodeAreRefused() {
        PhoneRegisterActivity register = openFromLogin();
        // A number that already has a user is refused before any code is sent.
        fill(register, R.id.register_phone, "13800000000");
        register.findViewById(R.id.register_get_code).performClick();
        waitForToast("该手机号已注册");

        fill(register, R.id.register_phone, "13612345678");
        register.findViewById(R.id.register_get_code).performClick();
        waitForToast("验证码已发送");
        fill(register, R.id.register_password, "mypass1");
        register.findViewById(R.id.register_button).performClick();
        // Checked at once without waiting, because an empty code is refused by the screen itself
        // before any request.
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that always differs from the real one: if the sent code happens
        // to be 000000, 111111 is used instead.
        fill(register, R.id.register_code, "000000".equals(server.smsCode("13612345678")) ? "111111" : "000000");
        register.findViewById(R.id.register_button).performClick();
        waitForToast("验证码错误");
        assertFalse(register.isFinishing());
        // A wrong code creates no user for the number.
        assertNull(server.user("13612345678"));

        fill(register, R.id.register_code, server.smsCode("13612345678"));
        // Even with the right code, a five-character password and then a seven-digit number are
        // each refused locally with an immediate toast.
        fill(register, R.id.register_password, "short");
        register.findViewById(R.id.register_button).performClick();
        assertEquals("密码要在6-16位", ShadowToast.getTextOfLatestToast());
        fill(register, R.id.register_phone, "1361234");
        register.findViewById(R.id.register_button).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
    }
}
