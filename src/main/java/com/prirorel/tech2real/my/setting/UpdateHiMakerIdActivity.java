/*
 * Lets the user set the 硬见号 and sends it to the server through UserMangerHelper.setUserInfo. The
 * activity passes itself as the request's callback, so the reply comes back to onRequestResult.
 * That method either merges the returned user into the stored one and finishes with RESULT_OK, or
 * shows an error toast and leaves the screen open so the user can try again.
 */
package com.prirorel.tech2real.my.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the 硬见号 (accountName) once. On success the returned user is stored and RESULT_OK is
 * returned; the server refuses a second set, and its message is shown.
 */
public class UpdateHiMakerIdActivity extends BaseGlideBackActivity {
    EditText accountNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account_himaker_id);
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText("设置硬见号");
        accountNameEdit = (EditText) findViewById(R.id.account_name_edit);
        findViewById(R.id.account_name_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are trimmed, so input made only of spaces counts as
                // empty and sends nothing.
                String accountName = accountNameEdit.getText().toString().trim();
                if (accountName.isEmpty()) {
                    StrUtil.showToast(activity, "请输入硬见号");
                    return;
                }
                // info holds only accountName. setUserInfo turns each key into a request parameter
                // and adds the stored user_guid and long_session itself.
                JSONObject info = new JSONObject();
                try {
                    info.put("accountName", accountName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UserMangerHelper.setUserInfo(info, activity, activity);
                // The loading indicator appears after the task is queued, and onRequestResult
                // dismisses it for both the success and the failure case.
                showLoading();
            }
        });
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask pdtask) {
        String errorMsg = "设置硬见号失败";
        // Each level is null-checked, so a failed request, a reply without "results" and a reply
        // without "user" all take the error branch instead of throwing.
        JSONObject results = pdtask.response == null ? null : pdtask.response.optJSONObject("results");
        JSONObject user = results == null ? null : results.optJSONObject("user");
        dismissProgressDialog();
        // Success needs all three conditions. For example, success 1 with no "user" object still
        // shows an error.
        if (results != null && results.optInt("success") == 1 && user != null) {
            UserMangerHelper.updateUser(user);
            setResult(RESULT_OK);
            finish();
        } else {
            if (results != null && results.has("message")) {
                // The server's message replaces the default text only when the reply has a
                // "message" key. Otherwise "设置硬见号失败" is shown.
                errorMsg = results.optString("message");
            }
            StrUtil.showToast(activity, errorMsg);
        }
    }
}
