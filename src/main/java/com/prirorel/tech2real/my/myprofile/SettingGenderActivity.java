/*
 * Lets the user choose a gender and saves it as part of the user's profile info. initViews reads
 * the current choice from the launching intent's "gender" extra: 1 ticks male, 2 ticks female, and
 * any other value ticks neither. It then wires the two rows so that a tap swaps the ticks and
 * calls updateGender. updateGender puts the chosen name into the user info, passes it to
 * UserMangerHelper.setUserInfo and shows a loading indicator. onRequestResult then reads the
 * "setUserInfoByGuid" reply, caches the returned user and closes on success, or shows an error
 * toast.
 */
package com.prirorel.tech2real.my.myprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 性别设置
 */

public class SettingGenderActivity extends BaseGlideBackActivity {
    TextView titleView;
    LinearLayout maleLayout, femaleLayout;
    ImageView maleSelectedIcon, femaleSelectedIcon;
    Intent intent;
    int gender;
    JSONObject requestParams = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_gender);
        initViews();

    }

    private void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText("性别");

        femaleSelectedIcon = (ImageView) findViewById(R.id.femalebeselected);
        maleSelectedIcon = (ImageView) findViewById(R.id.malebeselected);
        intent = getIntent();
        // Defaults to 0 when the extra is absent, so neither tick is shown.
        gender = intent.getIntExtra("gender", 0);
        if (gender == 1){
            maleSelectedIcon.setVisibility(View.VISIBLE);
        }else if (gender == 2){
            femaleSelectedIcon.setVisibility(View.VISIBLE);
        }
        maleLayout = (LinearLayout) findViewById(R.id.gender_selected_male);
        femaleLayout = (LinearLayout) findViewById(R.id.gender_selected_female);
        maleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tick moves as soon as the row is tapped, before any reply arrives.
                maleSelectedIcon.setVisibility(View.VISIBLE);
                femaleSelectedIcon.setVisibility(View.GONE);
                updateGender("男");
            }
        });
        femaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                femaleSelectedIcon.setVisibility(View.VISIBLE);
                maleSelectedIcon.setVisibility(View.GONE);
                updateGender("女");
            }
        });
    }

    private void updateGender (String genderName) {
        // Starting from the current user info makes the request carry the other profile fields
        // alongside the new genderName.
        requestParams = UserMangerHelper.getUserInfo();
        try {
            requestParams.put("genderName",genderName);
            UserMangerHelper.setUserInfo(requestParams, this, this);
            // The indicator shown here is dismissed in onRequestResult.
            showLoading();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask pdtask) {
        // Replies to any other method are ignored here.
        if (pdtask.getParam("method").equals("setUserInfoByGuid")) {
            String errorMsg = "设置个人信息失败";
            boolean success = false;
            JSONObject user = null;
            // Success needs both results.success == 1 and a user object. For example,
            // {"results":{"success":0,"message":"x"}} shows the toast "x", while a missing
            // response or results keeps the default message.
            if (pdtask.response != null) {
                JSONObject results = pdtask.response.optJSONObject("results");
                if (results != null) {
                    user = results.optJSONObject("user");
                    success = results.optInt("success") == 1;
                    if (!success && results.has("message")) {
                        errorMsg = results.optString("message");
                    }
                }
            }
            if (success && user != null) {
                // 更新对象
                UserMangerHelper.updateUser(user);
                finish();
            } else {
                StrUtil.showToast(this, errorMsg);
            }
            // Runs for both outcomes, including after finish() on success.
            dismissProgressDialog();
        }
    }
}
