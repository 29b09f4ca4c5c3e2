/*
 * Walks the user through changing the account's mobile number: show the current number, confirm
 * the password, type a new number and request an SMS code, then submit that code. The password,
 * get-code, resend and commit buttons each queue a request task tagged with a "method" parameter,
 * and onRequestResult branches on that same parameter to pick the next frame or show the server's
 * message. The new number is kept in the shape "xxx xxxx xxxx" by the text watcher, and the
 * get-code, resend and commit handlers rely on that 13-character shape, joining the three groups
 * before sending. phoneNumber and phoneChanged are shared between the handlers and the result
 * callback, and a 60-second timer holds the resend link unclickable after a code is sent.
 */
package com.prirorel.tech2real.my.setting;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

public class UpdateMobileActivity extends BaseGlideBackActivity {

    ImageView clearPhoneButton;
    TextView changePhoneView;
    TextView commitButton;
    TextView getCodeView;
    TextView oldPhoneView;
    TextView postFourView;
    TextView prefixFourView;
    TextView resendCodeView;
    TextView titleView;
    TextView validatePasswordButton;
    TextView phoneSegmentView;

    EditText authCodeEdit;
    EditText phoneEdit;
    EditText validatePasswordEdit;

    LinearLayout oldPhoneFrame;
    LinearLayout nicknameFrame;
    LinearLayout resetFrame;
    LinearLayout validatePasswordFrame;
    LinearLayout verifyFrame;

    /**
     * Created in initViews but started only after a successful sendMobileAuthCode reply; cancelled
     * in onDestroy so it cannot touch views after the activity is gone.
     */
    private MyCountTimer countTimer;
    private static final char SPACE_CHAR = ' ';
    private static final int FIRST_GROUP_END = 3;
    private static final int SECOND_GROUP_END = 7;

    /**
     * The field text as typed, spaces included; the get-code, resend and commit handlers overwrite
     * it, and ShowVerifyFrameRunnable splits it on spaces to fill the three display views.
     */
    String phoneNumber;
    /**
     * Set only after setUserPhoneNum succeeds; from then on the commit button simply closes the
     * screen instead of sending another request.
     */
    boolean phoneChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account_mobile);
        initViews();
    }

    protected void initViews() {
        // 60000 ms in total with 1000 ms ticks, so the resend link stays disabled for one minute.
        this.countTimer = new MyCountTimer(60000, 1000);
        findViewById(R.id.left_back).setOnClickListener(new BackClickListener(this));
        this.titleView = (TextView) findViewById(R.id.titleTextView);
        this.titleView.setText("修改手机号");
        this.oldPhoneFrame = (LinearLayout) findViewById(R.id.oldphone_frame);
        this.oldPhoneView = (TextView) findViewById(R.id.oldphone);
        // Shows the stored mobile exactly as UserMangerHelper returns it, without the space
        // grouping used for the new number.
        this.oldPhoneView.setText(UserMangerHelper.getUserMobile());
        this.changePhoneView = (TextView) findViewById(R.id.change_phone);
        this.changePhoneView.setOnClickListener(new ChangePhoneClickListener(this));
        this.validatePasswordFrame = (LinearLayout) findViewById(R.id.validate_password_frame);
        this.validatePasswordEdit = (EditText) findViewById(R.id.vpassword);
        this.validatePasswordButton = (TextView) findViewById(R.id.validate_password);
        this.validatePasswordButton.setOnClickListener(new ValidatePasswordClickListener(this));
        this.resetFrame = (LinearLayout) findViewById(R.id.reset_frame);
        this.phoneEdit = (EditText) findViewById(R.id.reset_phone);
        this.phoneEdit.addTextChangedListener(new PhoneTextWatcher(this));
        this.clearPhoneButton = (ImageView) findViewById(R.id.reset_clear_phone_button);
        this.clearPhoneButton.setOnClickListener(new ClearPhoneClickListener(this));
        this.authCodeEdit = (EditText) findViewById(R.id.reset_smsidentifycode);
        this.getCodeView = (TextView) findViewById(R.id.get_identifycode);
        this.getCodeView.setOnClickListener(new GetCodeClickListener(this));
        this.verifyFrame = (LinearLayout) findViewById(R.id.yanzheng_frame);
        this.nicknameFrame = (LinearLayout) findViewById(R.id.nicknameandphotoframe);
        this.phoneSegmentView = (TextView) findViewById(R.id.reg_show_phone_phonesegment);
        this.prefixFourView = (TextView) findViewById(R.id.reg_show_phone_prefour);
        this.postFourView = (TextView) findViewById(R.id.reg_show_phone_postfour);
        this.resendCodeView = (TextView) findViewById(R.id.reg_problems);
        this.resendCodeView.setOnClickListener(new ResendCodeClickListener(this));
        this.commitButton = (TextView) findViewById(R.id.commit_button);
        this.commitButton.setOnClickListener(new CommitClickListener(this));
    }

    private void showResetFrame() {
        runOnUiThread(new ShowResetFrameRunnable(this));
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask p_task) {
        // success stays 0 unless the reply has results.success == 1, and message keeps the default
        // failure text unless the server supplies one on a non-success reply.
        int success = 0;
        String message = "修改失败";
        JSONObject user = null;
        if (p_task.response != null) {
            JSONObject results = p_task.response.optJSONObject("results");
            if (results != null) {
                user = results.optJSONObject("user");
                if (results.optInt("success") == 1) {
                    success = 1;
                } else {
                    if (results.has("message")) {
                        message = results.optString("message");
                    }
                }
            }
        }
        // Dismissed before branching, so every outcome closes the dialog.
        dismissProgressDialog();
        // The reply is matched to its request through the "method" parameter the sender set; a
        // reply with any other method only dismisses the dialog.
        if (p_task.getParam("method").equals("getPrivileged")) {
            // A password check counts as passed only when the reply also carries a user object.
            if (success == 0 || user == null) {
                StrUtil.showToast(this, message);
            } else {
                // Posts a frame swap to the UI thread: the password frame is hidden and the
                // new-number frame is shown.
                showResetFrame();
            }
        } else if (p_task.getParam("method").equals("setUserPhoneNum")) {
            if (success == 0 || user == null) {
                StrUtil.showToast(this.activity, message);
            } else {
                // The stored user is refreshed from the reply before phoneChanged is set, so a
                // later commit tap finishes with the new data already saved.
                UserMangerHelper.updateUser(user);
                this.phoneChanged = true;
                runOnUiThread(new ShowPhoneChangedRunnable(this));
            }
        } else if (p_task.getParam("method").equals("sendMobileAuthCode")) {
            // A sent code needs only the success flag, not a user object.
            if (success != 0) {
                // The verify frame is shown and the countdown starts, which keeps the resend link
                // unclickable until MyCountTimer.onFinish.
                runOnUiThread(new ShowVerifyFrameRunnable(this));
                this.countTimer.start();
                return;
            }
            StrUtil.showToast(this, message);
        }
    }

    @Override
    protected void onDestroy() {
        this.countTimer.cancel();
        super.onDestroy();
    }

    // For input formatted as "xxx xxxx xxxx": 1 = misplaced space, 2 = separator missing at 3,
    // 3 = separator missing at 8, 4 = too long, 0 = nothing to do, -1 = no text.
    int phoneSegmentState(String tel) {
        // The checks run in order and the first match wins, so a stray space is removed before any
        // separator is added.
        if (tel != null) {
            if (findInvalidSpaceIndex(tel) != -1) {
                return 1;
            }
            // Example: "1381" has '1' at index 3, so it returns 2 and the watcher turns it into
            // "138 1".
            if (tel.length() > 3 && tel.charAt(3) != SPACE_CHAR) {
                return 2;
            }
            // Example: "138 12345" has '5' at index 8, so it returns 3 and becomes "138 1234 5".
            if (tel.length() > 8 && tel.charAt(8) != SPACE_CHAR) {
                return 3;
            }
            // Thirteen characters is the full "xxx xxxx xxxx"; "138 1234 56789" has 14, so it
            // returns 4 and the last character is dropped.
            if (tel.length() > 13) {
                return 4;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Returns the index of the first space that is not at 3 or 8, or -1 for null input or when no
     * such space exists; for example, "13 8" gives 2.
     */
    final int findInvalidSpaceIndex(String tel) {
        if (tel == null) {
            return -1;
        }
        for (int i = 0; i < tel.length(); i++) {
            if (i != 3 && i != 8 && tel.charAt(i) == SPACE_CHAR) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Declared as an inner class so its callbacks can reach resendCodeView on the enclosing
     * activity.
     */
    class MyCountTimer extends CountDownTimer {
        public MyCountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the minute ends, the prompt is restored and the link becomes clickable again,
            // so the user can request a new code.
            UpdateMobileActivity.this.resendCodeView.setText("收不到验证码?点击重新发送");
            UpdateMobileActivity.this.resendCodeView.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Runs every second, so the link stays unclickable for the whole countdown.
            UpdateMobileActivity.this.resendCodeView.setClickable(false);
        }
    }

    /**
     * Like the other static listeners and runnables below, this holds the activity passed in from
     * initViews or onRequestResult and acts on its fields directly.
     */
    static class BackClickListener implements View.OnClickListener {
        final UpdateMobileActivity activity;

        BackClickListener(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void onClick(View v) {
            this.activity.finish();
        }
    }

    static class ChangePhoneClickListener implements View.OnClickListener {
        final UpdateMobileActivity activity;

        ChangePhoneClickListener(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void onClick(View v) {
            // The password step replaces the current-number display.
            this.activity.oldPhoneFrame.setVisibility(View.GONE);
            this.activity.validatePasswordFrame.setVisibility(View.VISIBLE);
        }
    }

    static class ValidatePasswordClickListener implements View.OnClickListener {
        final UpdateMobileActivity activity;

        ValidatePasswordClickListener(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void onClick(View v) {
            // The password is read before the field is cleared, so the request still carries what
            // the user typed.
            String passWord = this.activity.validatePasswordEdit.getText().toString();
            this.activity.validatePasswordEdit.setText("");
            RequestHelper.Pdtask task = new RequestHelper.Pdtask(this.activity, this.activity, Constants.apiUrl, null, 5, null, 0L, true);
            task.addParam("method", "getPrivileged");
            task.addParam("user_guid", UserMangerHelper.getUserGuid());
            task.addParam("password", passWord);
            task.addParam("long_session", UserMangerHelper.getLongSession());
            SOApplication.getInstance().addTask(task);
            // The matching dismissProgressDialog call is in onRequestResult, which runs it for
            // every reply.
            this.activity.showProgressDialog("密码验证中");
        }
    }

    static class PhoneTextWatcher implements TextWatcher {
        final UpdateMobileActivity activity;

        PhoneTextWatcher(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable etEditable = this.activity.phoneEdit.getEditableText();
            // The text is not reformatted when exactly one character at index 3 or 8 was replaced
            // or removed, so a backspace over a separator is not undone at once.
            if (before != 1 || (start != 3 && start != 8)) {
                // Each case makes one edit and returns. That edit fires the watcher again, so
                // pasting "13812345678" gets its space at 3 on one pass and at 8 on the next,
                // ending as "138 1234 5678".
                switch (this.activity.phoneSegmentState(etEditable.toString())) {
                    case 1:
                        int markStart = this.activity.findInvalidSpaceIndex(etEditable.toString());
                        etEditable.delete(markStart, markStart + 1);
                        return;
                    case 2:
                        etEditable.insert(3, String.valueOf(' '));
                        return;
                    case 3:
                        etEditable.insert(8, String.valueOf(' '));
                        return;
                    case 4:
                        // Removes only the last character; once the length is 13 or less, the next
                        // pass finds nothing to fix.
                        etEditable.delete(etEditable.length() - 1, etEditable.length());
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while there is text to clear.
            if (s.length() != 0) {
                this.activity.clearPhoneButton.setVisibility(View.VISIBLE);
            } else {
                this.activity.clearPhoneButton.setVisibility(View.GONE);
            }
        }
    }

    static class ClearPhoneClickListener implements View.OnClickListener {
        final UpdateMobileActivity activity;

        ClearPhoneClickListener(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void onClick(View v) {
            this.activity.phoneEdit.setText("");
        }
    }

    static class GetCodeClickListener implements View.OnClickListener {
        final UpdateMobileActivity activity;

        GetCodeClickListener(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void onClick(View v) {
            this.activity.phoneNumber = this.activity.phoneEdit.getText().toString();
            // The only check made before splitting is that the text has exactly 13 characters, the
            // length of "xxx xxxx xxxx".
            if (this.activity.phoneNumber.length() != 13) {
                StrUtil.showToast(this.activity, "手机号无效");
                return;
            }
            // Splitting "138 1234 5678" on spaces and joining the parts gives the bare 11 digits
            // that are compared with the stored mobile and sent to the server.
            String[] parts = this.activity.phoneNumber.split(" ");
            String phoneNumber = parts[0] + parts[1] + parts[2];
            // Stops here when the new number equals the current one, so no code is sent for it.
            if (phoneNumber.equals(UserMangerHelper.getUserMobile())) {
                StrUtil.showToast(this.activity, "你不能设置当前正在使用的手机号");
                return;
            }
            RequestHelper.Pdtask task = new RequestHelper.Pdtask(this.activity, this.activity, Constants.apiUrl, null, 5, null, 0L, true);
            task.addParam("method", "sendMobileAuthCode");
            task.addParam("mobile", phoneNumber);
            task.addParam("product_name", "硬见");
            SOApplication.getInstance().addTask(task);
            this.activity.showLoading();
        }
    }

    static class ResendCodeClickListener implements View.OnClickListener {
        final UpdateMobileActivity activity;

        ResendCodeClickListener(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void onClick(View v) {
            // Reads the field again, so the request uses the number as it is now; unlike the
            // get-code button, it does not compare the number with the current one.
            this.activity.phoneNumber = this.activity.phoneEdit.getText().toString();
            if (this.activity.phoneNumber.length() != 13) {
                StrUtil.showToast(this.activity, "手机号无效");
                return;
            }
            String[] parts = this.activity.phoneNumber.split(" ");
            String phoneNumber = parts[0] + parts[1] + parts[2];
            RequestHelper.Pdtask task = new RequestHelper.Pdtask(this.activity, this.activity, Constants.apiUrl, null, 5, null, 0L, true);
            // The same request as the get-code button, so onRequestResult restarts the countdown.
            task.addParam("method", "sendMobileAuthCode");
            task.addParam("mobile", phoneNumber);
            task.addParam("product_name", "硬见");
            SOApplication.getInstance().addTask(task);
            this.activity.showLoading();
        }
    }

    static class CommitClickListener implements View.OnClickListener {
        final UpdateMobileActivity activity;

        CommitClickListener(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void onClick(View v) {
            // After a successful change, this button is relabelled "完成" and only closes the
            // screen.
            if (this.activity.phoneChanged) {
                this.activity.finish();
                return;
            }
            this.activity.phoneNumber = this.activity.phoneEdit.getText().toString();
            // The code is sent exactly as typed; whether it is right is decided by the server's
            // setUserPhoneNum reply.
            String authcode = this.activity.authCodeEdit.getText().toString();
            if (this.activity.phoneNumber.length() != 13) {
                StrUtil.showToast(this.activity, "手机号无效");
                return;
            }
            String[] parts = this.activity.phoneNumber.split(" ");
            String phoneNumber = parts[0] + parts[1] + parts[2];
            RequestHelper.Pdtask task = new RequestHelper.Pdtask(this.activity, this.activity, Constants.apiUrl, null, 5, null, 0L, true);
            task.addParam("method", "setUserPhoneNum");
            task.addParam("user_guid", UserMangerHelper.getUserGuid());
            task.addParam("long_session", UserMangerHelper.getLongSession());
            task.addParam("phone", phoneNumber);
            task.addParam("authcode", authcode);
            task.addParam("product_guid", Constants.productGuid);
            SOApplication.getInstance().addTask(task);
            this.activity.showLoading();
        }
    }

    /**
     * Runs after setUserPhoneNum succeeds: it relabels the commit button and hides nicknameFrame.
     */
    static class ShowPhoneChangedRunnable implements Runnable {
        final UpdateMobileActivity activity;

        ShowPhoneChangedRunnable(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void run() {
            this.activity.commitButton.setText("完成");
            this.activity.nicknameFrame.setVisibility(View.GONE);
        }
    }

    static class ShowVerifyFrameRunnable implements Runnable {
        final UpdateMobileActivity activity;

        ShowVerifyFrameRunnable(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void run() {
            this.activity.resetFrame.setVisibility(View.GONE);
            this.activity.verifyFrame.setVisibility(View.VISIBLE);
            // Uses the phoneNumber set by the handler that sent the request; "138 1234 5678" fills
            // the three views with "138", "1234" and "5678".
            String[] text = this.activity.phoneNumber.split(" ");
            this.activity.phoneSegmentView.setText(text[0]);
            this.activity.prefixFourView.setText(text[1]);
            this.activity.postFourView.setText(text[2]);
        }
    }

    /**
     * Runs after the password check passes, moving the user from the password frame to the
     * new-number frame.
     */
    static class ShowResetFrameRunnable implements Runnable {
        final UpdateMobileActivity activity;

        ShowResetFrameRunnable(UpdateMobileActivity updateMobileActivity) {
            this.activity = updateMobileActivity;
        }

        @Override
        public void run() {
            this.activity.validatePasswordFrame.setVisibility(View.GONE);
            this.activity.resetFrame.setVisibility(View.VISIBLE);
        }
    }
}
