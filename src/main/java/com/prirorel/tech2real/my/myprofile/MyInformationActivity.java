/*
 * Shows the profile of the stored user. Every value is read from UserMangerHelper, and nothing is
 * fetched from the server. onCreate finds the views once and wires up the back and gender rows.
 * onResume fills the views, so any change saved to the stored user while another screen was open
 * is shown on return.
 */
package com.prirorel.tech2real.my.myprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.ui.view.control.CircleTransform;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

/**
 * 我的资料: the stored user's face, nickname, 硬见号, phone and gender. The gender row opens
 * SettingGenderActivity; the views are read again on every resume so a new choice shows.
 */
public class MyInformationActivity extends BaseGlideBackActivity {
    /**
     * Found once in onCreate and written in every onResume, which the framework always calls after
     * onCreate.
     */
    ImageView faceView;
    TextView nickNameView;
    TextView accountNameView;
    TextView phoneView;
    TextView genderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_information);
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText("我的资料");
        faceView = (ImageView) findViewById(R.id.info_face);
        nickNameView = (TextView) findViewById(R.id.info_nickname);
        accountNameView = (TextView) findViewById(R.id.info_account_name);
        phoneView = (TextView) findViewById(R.id.info_phone);
        genderView = (TextView) findViewById(R.id.info_gender);
        findViewById(R.id.info_gender_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 male, 2 female, 0 not set
                String genderName = UserMangerHelper.getUserInfo().optString("genderName");
                Intent intent = new Intent();
                intent.setClass(activity, SettingGenderActivity.class);
                // Turns the stored gender name into the number that SettingGenderActivity gets as
                // "gender". "男" gives 1 and "女" gives 2. Any other text gives 0, including "" when
                // the field is absent.
                intent.putExtra("gender", "男".equals(genderName) ? 1 : "女".equals(genderName) ? 2 : 0);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String faceUrl = UserMangerHelper.getFaceUrl();
        // With no face URL, the default drawable loads as is, without the circle crop. With a URL,
        // the default shows as a placeholder while the image loads and is cropped to a circle.
        if (faceUrl == null || faceUrl.length() == 0)
            Picasso.with(activity).load(R.drawable.default_user_face).into(faceView);
        else
            Picasso.with(activity).load(faceUrl).transform(new CircleTransform())
                    .placeholder(R.drawable.default_user_face).into(faceView);
        nickNameView.setText(UserMangerHelper.getNickName());
        String accountName = UserMangerHelper.getAccountName();
        // getAccountName returns "" when the field is absent, never null, so the isEmpty check is
        // enough to show "未设置".
        accountNameView.setText(accountName.isEmpty() ? "未设置" : accountName);
        phoneView.setText(UserMangerHelper.getUserMobile());
        // optString gives "" for a missing "genderName", so a user with no gender set also shows
        // "未设置".
        String genderName = UserMangerHelper.getUserInfo().optString("genderName");
        genderView.setText(genderName.isEmpty() ? "未设置" : genderName);
    }
}
