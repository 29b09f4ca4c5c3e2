package com.prirorel.tech2real.my.setting;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONObject;

/**
 * Changes the account's phone number in three stages: confirm the password, enter a new number and
 * request an SMS code, then commit the code. The stages are LinearLayout frames that are shown and
 * hidden in turn.
 */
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

    private MyCountTimer countTimer;
    /**
     * ASCII space. The phone field keeps it at indices 3 and 8, so a full number reads "xxx xxxx
     * xxxx" and is 13 chars long.
     */
    private static final char SPACE_CHAR = 32;
    private static final int FIRST_GROUP_END = 3;
    private static final int SECOND_GROUP_END = 7;

    String phoneNumber;
    /**
     * Set only after setUserPhoneNum succeeds. From then on the commit button just closes the
     * screen.
     */
    boolean phoneChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account_mobile);
        initViews();
    }

    protected void initViews() {
        // 60 s countdown ticking every second. It is started only after sendMobileAuthCode
        // succeeds.
        this.countTimer = new MyCountTimer(60000, 1000);
        findViewById(R.id.left_back).setOnClickListener(new UpdateMobileActivity$1(this));
        this.titleView = (TextView) findViewById(R.id.titleTextView);
        this.titleView.setText("修改手机号");
        this.oldPhoneFrame = (LinearLayout) findViewById(R.id.oldphone_frame);
        this.oldPhoneView = (TextView) findViewById(R.id.oldphone);
        this.oldPhoneView.setText(UserMangerHelper.getUserMobile());
        this.changePhoneView = (TextView) findViewById(R.id.change_phone);
        this.changePhoneView.setOnClickListener(new UpdateMobileActivity$2(this));
        this.validatePasswordFrame = (LinearLayout) findViewById(R.id.validate_password_frame);
        this.validatePasswordEdit = (EditText) findViewById(R.id.vpassword);
        this.validatePasswordButton = (TextView) findViewById(R.id.validate_password);
        this.validatePasswordButton.setOnClickListener(new UpdateMobileActivity$3(this));
        this.resetFrame = (LinearLayout) findViewById(R.id.reset_frame);
        this.phoneEdit = (EditText) findViewById(R.id.reset_phone);
        this.phoneEdit.addTextChangedListener(new UpdateMobileActivity$4(this));
        this.clearPhoneButton = (ImageView) findViewById(R.id.reset_clear_phone_button);
        this.clearPhoneButton.setOnClickListener(new UpdateMobileActivity$5(this));
        this.authCodeEdit = (EditText) findViewById(R.id.reset_smsidentifycode);
        this.getCodeView = (TextView) findViewById(R.id.get_identifycode);
        this.getCodeView.setOnClickListener(new UpdateMobileActivity$6(this));
        this.verifyFrame = (LinearLayout) findViewById(R.id.yanzheng_frame);
        this.nicknameFrame = (LinearLayout) findViewById(R.id.nicknameandphotoframe);
        this.phoneSegmentView = (TextView) findViewById(R.id.reg_show_phone_phonesegment);
        this.prefixFourView = (TextView) findViewById(R.id.reg_show_phone_prefour);
        this.postFourView = (TextView) findViewById(R.id.reg_show_phone_postfour);
        this.resendCodeView = (TextView) findViewById(R.id.reg_problems);
        this.resendCodeView.setOnClickListener(new UpdateMobileActivity$7(this));
        this.commitButton = (TextView) findViewById(R.id.commit_button);
        this.commitButton.setOnClickListener(new UpdateMobileActivity$8(this));
    }

    private void showResetFrame() {
        // Frame visibility is changed through runOnUiThread, so it runs on the main thread
        // whichever thread delivers the result.
        runOnUiThread(new UpdateMobileActivity$11(this));
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask p_task) {
        // A request counts as successful only when results.success == 1. The default message is
        // kept unless results carries its own "message".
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
        if (p_task.getParam("method").equals("getPrivileged")) {
            // A password check also needs a "user" object. Success without one is reported as
            // failure.
            if (success == 0 || user == null) {
                StrUtil.showToast(this, message);
            } else {
                showResetFrame();
            }
        } else if (p_task.getParam("method").equals("setUserPhoneNum")) {
            if (success == 0 || user == null) {
                StrUtil.showToast(this.activity, message);
            } else {
                UserMangerHelper.updateUser(user);
                // Set before the UI update is posted, so a commit click that follows always takes
                // the finish path.
                this.phoneChanged = true;
                runOnUiThread(new UpdateMobileActivity$9(this));
            }
        } else if (p_task.getParam("method").equals("sendMobileAuthCode")) {
            // Unlike the other two methods, this one needs no "user" object. The countdown starts
            // together with the switch to the verify frame.
            if (success != 0) {
                runOnUiThread(new UpdateMobileActivity$10(this));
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
        if (tel != null) {
            // Order matters. Stray spaces are removed first, so the separator checks below never
            // see a space outside 3 or 8. Example: "1381" has no space at index 3, giving 2, and
            // the watcher turns it into "138 1".
            if (findInvalidSpaceIndex(tel) != -1) {
                return 1;
            }
            if (tel.length() > 3 && tel.charAt(3) != SPACE_CHAR) {
                return 2;
            }
            if (tel.length() > 8 && tel.charAt(8) != SPACE_CHAR) {
                return 3;
            }
            // Reached only when indices 3 and 8 are already spaces, so more than 13 chars means
            // extra digits at the end.
            if (tel.length() > 13) {
                return 4;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Returns the first space at any index other than 3 or 8, or -1 when there is none or tel is
     * null.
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

    class MyCountTimer extends CountDownTimer {
        public MyCountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // After 60 s the resend link becomes clickable again, with its prompt text restored.
            UpdateMobileActivity.this.resendCodeView.setText("收不到验证码?点击重新发送");
            UpdateMobileActivity.this.resendCodeView.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Re-disabled on every tick, so the link cannot be used while the countdown runs.
            UpdateMobileActivity.this.resendCodeView.setClickable(false);
        }
    }
}
