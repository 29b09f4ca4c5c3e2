/*
 * Lets the user view and change the email address bound to their account. The field starts
 * read-only with the stored address; the button's first press switches to edit mode and its second
 * press queues a setUserEmail request on the application's task queue. onRequestResult reads the
 * reply, saves the returned user or shows a toast, then closes the screen. The mode field carries
 * state between the two presses.
 */
package com.prirorel.tech2real.my.setting;

import android.os.Bundle;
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

public class UpdateEmailActivity extends BaseGlideBackActivity {
    TextView titleView;
    TextView setEmailButton;
    TextView infoText;
    int mode;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.setting_account_email);
        initViews();
    }

    protected void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }

        });
        titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText("邮件地址");

        setEmailButton = (TextView) findViewById(R.id.set_email);
        emailEdit = (EditText) findViewById(R.id.email);
        // Read-only until the button is pressed once, so the stored address can't be edited by
        // accident.
        emailEdit.setEnabled(false);
        infoText = (TextView) findViewById(R.id.info_text);
        // A non-empty stored email is shown and the button offers to replace it; an empty one
        // shows a blank field and the button offers to bind one.
        if (!UserMangerHelper.getEmail().equals("")) {
            emailEdit.setText(UserMangerHelper.getEmail());
            setEmailButton.setText("更换邮箱");
        } else {
            emailEdit.setText("");
            setEmailButton.setText("绑定邮箱");
        }
        // 0 means viewing and 1 means editing; it is never set back to 0 because the screen
        // finishes after the reply.
        mode = 0;

        // First click switches to edit mode, the next one submits the new address
        setEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 0) {
                    titleView.setText("修改邮箱地址");
                    infoText.setText("请输入新的邮箱，你可以使用该邮箱来获取硬见为精选的最新资讯。");
                    emailEdit.setText("");
                    emailEdit.setEnabled(true);
                    mode = 1;
                } else {
                    RequestHelper.Pdtask pdtask = new RequestHelper.Pdtask(activity, activity, Constants.apiUrl, null,
                            5, null, 0L, true);
                    pdtask.addParam("method", "setUserEmail");
                    pdtask.addParam("user_guid", UserMangerHelper.getUserGuid());
                    pdtask.addParam("long_session", UserMangerHelper.getLongSession());
                    pdtask.addParam("email", emailEdit.getText().toString());
                    SOApplication.getInstance().addTask(pdtask);
                    // The loading indicator stays up until onRequestResult dismisses the dialog.
                    showLoading();
                }
            }
        });
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask pdtask) {
        JSONObject userJson = null;
        boolean success = false;
        // This default stays unless the server reports failure and includes a msg field.
        String warnMsg = "绑定失败";
        if (pdtask.response != null) {
            JSONObject resultJson = pdtask.response.optJSONObject("results");
            if (null != resultJson) {
                userJson = resultJson.optJSONObject("user");
                // optInt gives 0 for a missing key, so a reply without success counts as a failure
                // just like success=0.
                if (resultJson.optInt("success") == 1) {
                    success = true;
                } else {
                    if (resultJson.has("msg")) {
                        warnMsg = resultJson.optString("msg");
                    }
                }
            }
        }
        // Replies for any other method skip saving and the toast, but still reach dismiss and
        // finish below.
        if (pdtask.getParam("method").equals("setUserEmail")) {
            // A success reply with no user object still falls into the else branch and shows the
            // warning toast.
            if (success && null != userJson) {
                UserMangerHelper.saveUser(userJson);
            } else {
                StrUtil.showToast(activity, warnMsg);
            }
        }
        dismissProgressDialog();
        // The screen closes whatever the outcome, so after a failure the user must open it again
        // to retry.
        finish();

    }

    /**
     * Assigned in initViews before any listener can read it.
     */
    EditText emailEdit;
}
