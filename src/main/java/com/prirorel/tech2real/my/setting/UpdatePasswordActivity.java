/*
 * Changes the account password in two steps driven by one commit button and the step field. Step 0
 * sends the old password as a getPrivileged request; a successful reply stores the returned user
 * object in userInfo, swaps in the new-password fields and sets step to 1. Step 1 checks the new
 * password locally, then sends updateUserPassWordByPrivileged with the guid, privileged and
 * longSession values read from userInfo, so it depends on the first step having succeeded.
 * onRequestResult tells the two replies apart by their "method" parameter, and the activity
 * finishes once the update reply carries a user object.
 */
package com.prirorel.tech2real.my.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseGlideBackActivity {
    public static final int REQUEST_CODE = 6313;
    TextView commitButton;
    EditText confirmPasswordEdit;
    LinearLayout confirmPasswordFrame;
    LinearLayout newPasswordFrame;
    EditText newPasswordEdit;
    EditText oldPasswordEdit;
    LinearLayout oldPasswordFrame;

    /**
     * 0 while the old password is being checked, 1 after it was accepted; CommitClickListener acts
     * on these two values only.
     */
    int step;
    TextView titleView;
    /**
     * The user object from the getPrivileged reply; submitNewPassword reads its guid, privileged
     * and longSession values for the update request.
     */
    JSONObject userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account_password);
        initViews();
    }

    protected void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new BackClickListener(this));
        this.titleView = (TextView) findViewById(R.id.titleTextView);
        this.titleView.setText("修改密码");
        this.newPasswordFrame = (LinearLayout) findViewById(R.id.ps1);
        this.confirmPasswordFrame = (LinearLayout) findViewById(R.id.ps2);
        this.oldPasswordFrame = (LinearLayout) findViewById(R.id.oldPs);
        this.newPasswordEdit = (EditText) findViewById(R.id.password1);
        this.confirmPasswordEdit = (EditText) findViewById(R.id.password2);
        this.oldPasswordEdit = (EditText) findViewById(R.id.oldPsText);
        this.commitButton = (TextView) findViewById(R.id.commitButton);
        this.commitButton.setOnClickListener(new CommitClickListener(this));
        this.step = 0;
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask p_task) {
        boolean success = false;
        // This default is kept only when the reply or its results object is missing.
        String message = getString(R.string.net_connect_wrong);
        JSONObject results = null;
        if (p_task.response != null) {
            results = p_task.response.optJSONObject("results");
            if (results != null) {
                if (results.optInt("success") == 1) {
                    success = true;
                }
                // The message is replaced whenever results exist, whether or not they report
                // success; org.json's optString gives "" when the key is absent.
                message = results.optString("message");
            }
        }
        if (success) {
            if (p_task.getParam("method").equals("updateUserPassWordByPrivileged")) {
                // The activity finishes only when the reply includes a user object; a success
                // reply without one shows nothing.
                this.userInfo = results.optJSONObject("user");
                if (this.userInfo != null) {
                    StrUtil.showToast(this.activity, message);
                    dismissProgressDialog();
                    try {
                        Thread.sleep(2010);
                    } catch (InterruptedException e) {
                    }
                    finish();
                }
            } else if (p_task.getParam("method").equals("getPrivileged")) {
                this.userInfo = results.optJSONObject("user");
                runOnUiThread(new ShowNewPasswordFramesRunnable(this));
                // From now on, the commit button submits the new password instead of re-checking
                // the old one.
                this.step = 1;
            }
        } else {
            StrUtil.showToast(this.activity, message);
        }
        dismissProgressDialog();
    }

    /**
     * The rules are checked in order: length 6 to 16, then ASCII letters and digits only, then a
     * match with the confirmation field. For example, "abc12" fails on length, "abc_1234" fails
     * the pattern, and "abc12345" against "abc1234" fails the match; only input that passes all
     * three sends a request.
     */
    final void submitNewPassword() {
        String firstPassword = this.newPasswordEdit.getText().toString();
        String secondPassword = this.confirmPasswordEdit.getText().toString();
        if (firstPassword.length() < 6 || firstPassword.length() > 16) {
            StrUtil.showToast(this, "密码要在6-16位");
        } else if (firstPassword.matches("^[0-9A-Za-z]+$")) {
            if (firstPassword.equals(secondPassword)) {
                RequestHelper.Pdtask task = new RequestHelper.Pdtask(this.activity, this.activity, Constants.apiUrl, null, 5, null, 0L, true);
                task.addParam("method", "updateUserPassWordByPrivileged");
                // The null fallback sends no value when the stored user object lacks the key.
                task.addParam("user_guid", this.userInfo.optString("guid", null));
                task.addParam("password", firstPassword);
                task.addParam("privileged", this.userInfo.optString("privileged", null));
                task.addParam("long_session", this.userInfo.optString("longSession", null));
                SOApplication.getInstance().addTask(task);
                showLoading();
                return;
            }
            StrUtil.showToast(this, "两次密码不一致");
        } else {
            StrUtil.showToast(this, "密码应为数字或字母");
        }
    }

    /**
     * An empty field is rejected locally. Otherwise the typed password is sent with the guid and
     * long session stored in UserMangerHelper, because userInfo is not filled until this request
     * succeeds.
     */
    final void verifyOldPassword() {
        String passWord = this.oldPasswordEdit.getText().toString();
        if (passWord.equals("")) {
            StrUtil.showToast(this, "密码不能为空");
            return;
        }
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "getPrivileged");
        task.addParam("user_guid", UserMangerHelper.getUserGuid());
        task.addParam("password", passWord);
        task.addParam("long_session", UserMangerHelper.getLongSession());
        SOApplication.getInstance().addTask(task);
        showLoading();
    }

    static class BackClickListener implements View.OnClickListener {
        final UpdatePasswordActivity activity;

        BackClickListener(UpdatePasswordActivity updatePasswordActivity) {
            this.activity = updatePasswordActivity;
        }

        @Override
        public void onClick(View v) {
            this.activity.finish();
        }
    }

    static class CommitClickListener implements View.OnClickListener {
        final UpdatePasswordActivity activity;

        CommitClickListener(UpdatePasswordActivity updatePasswordActivity) {
            this.activity = updatePasswordActivity;
        }

        /**
         * The value of step decides whether a tap checks the old password or submits the new one.
         */
        @Override
        public void onClick(View v) {
            if (this.activity.step == 0) {
                this.activity.verifyOldPassword();
            } else if (this.activity.step == 1) {
                this.activity.submitNewPassword();
            }
        }
    }

    /**
     * Posted from onRequestResult after a successful getPrivileged reply; it hides the
     * old-password frame and shows the two new-password frames.
     */
    static class ShowNewPasswordFramesRunnable implements Runnable {
        final UpdatePasswordActivity activity;

        ShowNewPasswordFramesRunnable(UpdatePasswordActivity updatePasswordActivity) {
            this.activity = updatePasswordActivity;
        }

        @Override
        public void run() {
            this.activity.newPasswordFrame.setVisibility(View.VISIBLE);
            this.activity.confirmPasswordFrame.setVisibility(View.VISIBLE);
            this.activity.oldPasswordFrame.setVisibility(View.GONE);
        }
    }
}
