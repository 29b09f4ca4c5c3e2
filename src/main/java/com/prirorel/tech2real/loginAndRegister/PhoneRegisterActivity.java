/*
 * Collects a phone number, an SMS code and a password, checks them locally, and sends two kinds of
 * request through SOApplication.addTask with this activity as both owner and callback. Both
 * replies arrive in onRequestResult, which tells them apart by the "method" param. A successful
 * registration saves the returned user, broadcasts INTENT_ACTION_USER_LOGIN and finishes with
 * result 1. The phone field is reformatted as the user types, and getPhone strips the spaces out
 * again before any request.
 */
package com.prirorel.tech2real.loginAndRegister;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONObject;

/**
 * Registration by phone: an SMS code (sendMobileAuthCode), then registerByPhone, which also logs
 * the user in. Result 1 tells DefaultLoginActivity that a login happened.
 */
public class PhoneRegisterActivity extends BaseGlideBackActivity {

    EditText phoneEdit;
    EditText codeEdit;
    EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_register);

        ((TextView) findViewById(R.id.titleTextView)).setText("手机号注册");
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phoneEdit = (EditText) findViewById(R.id.register_phone);
        codeEdit = (EditText) findViewById(R.id.register_code);
        passwordEdit = (EditText) findViewById(R.id.register_password);
        // Keeps the number as "xxx xxxx xxxx", as on the login screen.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText runs only when formatting changes the text. The watcher fires again
                // after setText, sees text that is already formatted and stops, so it never loops.
                String formatted = formatPhone(s.toString());
                if (!formatted.equals(s.toString())) {
                    phoneEdit.setText(formatted);
                    // The cursor moves to the end because setText resets it, so an edit in the
                    // middle of the number jumps the cursor to the end.
                    phoneEdit.setSelection(formatted.length());
                }
            }
        });
        findViewById(R.id.register_get_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = getPhone();
                if (phone == null) {
                    StrUtil.showToast(activity, "请输入正确的手机号");
                    return;
                }
                RequestHelper.Pdtask t = new RequestHelper.Pdtask(activity, activity, Constants.apiUrl,
                        null, 5, null, 0L, true);
                // onRequestResult uses this "method" value to tell this reply apart from the
                // registration reply.
                t.addParam("method", "sendMobileAuthCode");
                t.addParam("mobile", phone);
                t.addParam("product_name", "硬见");
                SOApplication.getInstance().addTask(t);
                // The dialog is shown after the task is queued, and onRequestResult dismisses it
                // for both methods.
                showProgressDialog("正在发送");
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /** Digits only, at most 11, grouped 3-4-4 with spaces. */
    static String formatPhone(String text) {
        // Example: "138-0013-8000x9" gives 12 digits, which are cut to "13800138000". That has
        // more than 7 digits, so it becomes "138 0013 8000".
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.length() > 11) {
            digits = digits.substring(0, 11);
        }
        if (digits.length() > 7) {
            return digits.substring(0, 3) + " " + digits.substring(3, 7) + " " + digits.substring(7);
        } else if (digits.length() > 3) {
            return digits.substring(0, 3) + " " + digits.substring(3);
        }
        return digits;
    }

    /** The 11 digits typed, or null when the number is incomplete. */
    String getPhone() {
        String phone = phoneEdit.getText().toString().replace(" ", "");
        // Only the length is checked, so any 11 digits pass.
        return phone.length() == 11 ? phone : null;
    }

    /**
     * Checks the phone, the code, the password length and then the password characters, in that
     * order. The first failure shows a toast and nothing is sent.
     */
    void register() {
        String phone = getPhone();
        String code = codeEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (phone == null) {
            StrUtil.showToast(this, "请输入正确的手机号");
        } else if (code.isEmpty()) {
            StrUtil.showToast(this, "验证码不能为空");
        } else if (password.length() < 6 || password.length() > 16) {
            StrUtil.showToast(this, "密码要在6-16位");
        } else if (!password.matches("^[0-9A-Za-z]+$")) {
            StrUtil.showToast(this, "密码应为数字或字母");
        } else {
            RequestHelper.Pdtask t = new RequestHelper.Pdtask(this, this, Constants.apiUrl,
                    null, 5, null, 0L, true);
            t.addParam("method", "registerByPhone");
            t.addParam("phone", phone);
            t.addParam("password", password);
            t.addParam("auth_code", code);
            t.addParam("product_guid", Constants.productGuid);
            SOApplication.getInstance().addTask(t);
            showProgressDialog("正在注册");
        }
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask t) {
        dismissProgressDialog();
        // A null response or a reply without "results" counts as failure. The message is then the
        // generic network-error string unless "results" carries its own "message".
        JSONObject results = t.response == null ? null : t.response.optJSONObject("results");
        boolean ok = results != null && results.optInt("success") == 1;
        String message = results != null && results.has("message") ? results.optString("message")
                : getString(R.string.net_connect_wrong);
        if (t.getParam("method").equals("sendMobileAuthCode")) {
            StrUtil.showToast(this, ok ? "验证码已发送" : message);
        } else if (t.getParam("method").equals("registerByPhone")) {
            // success == 1 without a "user" object still takes the failure branch and shows the
            // generic failure toast instead of the server's message.
            JSONObject user = ok ? results.optJSONObject("user") : null;
            if (user != null) {
                UserMangerHelper.saveUser(user);
                StrUtil.showToast(this, "注册成功");
                Intent intent = new Intent();
                intent.setAction("INTENT_ACTION_USER_LOGIN");
                sendBroadcast(intent);
                // The caller reads result 1 to learn that the user is now logged in.
                setResult(1);
                finish();
            } else {
                StrUtil.showToast(this, ok ? "注册失败" : message);
            }
        }
    }
}
