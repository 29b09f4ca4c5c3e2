/*
 * Shows the user's profile card and five menu entries. The layout is inflated once and reused,
 * ButterKnife fills the view fields, and each entry opens its activity only when UserMangerHelper
 * reports a login, otherwise calling showLoginPrompt. onResume calls refreshUserInfo each time, so
 * the avatar, nickname and account line follow the current login state.
 */
package com.prirorel.tech2real.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.prirorel.tech2real.my.collection.MyCollectionActivity;
import com.prirorel.tech2real.my.myTopics.MyTopicActivity;
import com.prirorel.tech2real.my.myprofile.MyInformationActivity;
import com.prirorel.tech2real.my.setting.SettingActivity;
import com.prirorel.tech2real.ui.activity.base.BaseFragment;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.ui.view.control.CircleTransform;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

public class MyFragment extends BaseFragment {

    /**
     * Cached layout, kept so later onCreateView calls return the same view tree instead of
     * inflating again.
     */
    private View rootView;
    @InjectView(R.id.my_account_layout)
    RelativeLayout mMyAccountLayout;
    @InjectView(R.id.my_topic_layout)
    LinearLayout mMyTopicLayout;
    @InjectView(R.id.my_collection_layout)
    LinearLayout mMyCollectionLayout;
    @InjectView(R.id.my_setting_layout)
    LinearLayout mMySettingLayout;
    @InjectView(R.id.my_feedback_layout)
    LinearLayout mMyFeedbackLayout;
    @InjectView(R.id.my_faceImageView)
    ImageView mFaceImageView;
    @InjectView(R.id.my_nickname)
    TextView mNickName;
    @InjectView(R.id.my_account_name)
    TextView mAccount_name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and only on the first call.
        if (null == rootView)
            rootView = inflater.inflate(R.layout.somain_my, null);
        // The cached view may still be attached from an earlier pass, and adding a view that
        // already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }

        // Must run before initListeners, which dereferences the injected fields; it repeats on
        // every call, so the listeners are bound again on the reused views.
        ButterKnife.inject(this, rootView);
        //初始化各个监听事件
        initListeners();
        return rootView;

    }




    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so that changes to login state or profile show when the user comes
        // back.
        refreshUserInfo();
    }

    /**
     * All five entries share one rule: when logged in, start the target activity with an explicit
     * intent built from the inherited context; otherwise show the login prompt.
     */
    private void initListeners() {
        //我的账号
        mMyAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserMangerHelper.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(context, MyInformationActivity.class);
                    startActivity(intent);
                }else showLoginPrompt();

            }
        });

        //我的收藏
        mMyCollectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserMangerHelper.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(context, MyCollectionActivity.class);
                    startActivity(intent);
                }else showLoginPrompt();
            }
        });

        //我的主题
        mMyTopicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserMangerHelper.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(context, MyTopicActivity.class);
                    startActivity(intent);
                }else showLoginPrompt();
            }
        });

        //设置
        mMySettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserMangerHelper.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(context, SettingActivity.class);
                    startActivity(intent);
                }else showLoginPrompt();
            }
        });
        //意见反馈
        mMyFeedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserMangerHelper.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(context, SuggestActivity.class);
                    startActivity(intent);
                }else showLoginPrompt();
            }
        });
    }

    /**
     * Posted through runOnUiThread so any caller thread ends up updating views on the UI thread;
     * the fragment must be attached, or getActivity() returns null.
     */
    public void refreshUserInfo() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(UserMangerHelper.isLoggedIn()){
                    //设置头像
                    String faceUrl = UserMangerHelper.getFaceUrl();
                    // A null or empty URL falls back to the bundled default image with no circular
                    // crop; a real URL is cropped by CircleTransform and shows the default image
                    // while it loads.
                    if (faceUrl == null || faceUrl.length() == 0)
                        Picasso.with(getActivity()).load(R.drawable.default_user_face).into(mFaceImageView);
                    else
                        Picasso.with(getActivity())
                                .load(faceUrl)
                                .transform(new CircleTransform())
                                .placeholder(R.drawable.default_user_face)
                                .into(mFaceImageView);
                    //设置昵称
                    mNickName.setText(UserMangerHelper.getNickName());
                    //设置账号
                    String account = UserMangerHelper.getAccountName();
                    // Null or empty names become 未设置, so the line always reads the himaker_id
                    // prefix followed by some text.
                    if(account == null||account.isEmpty()) account = "未设置";
                    mAccount_name.setText(getResources().getString(R.string.himaker_id)+ account);

                }else{
                    // The logged-out branch resets all three views, so a logout shows on the next
                    // resume.
                    Picasso.with(getActivity()).load(R.drawable.default_user_face).into(mFaceImageView);
                    mNickName.setText("未登录");
                    mAccount_name.setText(getResources().getString(R.string.himaker_id)+ "未设置");
                }

            }
        });
    }
}
