/*
 * Binds and unbinds the eight views MyFragment uses: inject looks up each resource id in source
 * through ButterKnife's Finder and casts it into the matching package-private field, and reset
 * nulls those same fields.
 */
package com.prirorel.tech2real.my;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import prirorel.tech2real.R;

public class MyFragment$$ViewInjector {
    /**
     * findRequiredView fails when an id is absent from source, and the quoted text names the field
     * in that error; each cast must match the field's declared type.
     */
    public static void inject(ButterKnife.Finder finder, final MyFragment target, Object source) {
        target.mMyAccountLayout = (RelativeLayout) finder.findRequiredView(source, R.id.my_account_layout, "field 'mMyAccountLayout'");
        target.mMyTopicLayout = (LinearLayout) finder.findRequiredView(source, R.id.my_topic_layout, "field 'mMyTopicLayout'");
        target.mMyCollectionLayout = (LinearLayout) finder.findRequiredView(source, R.id.my_collection_layout, "field 'mMyCollectionLayout'");
        target.mMySettingLayout = (LinearLayout) finder.findRequiredView(source, R.id.my_setting_layout, "field 'mMySettingLayout'");
        target.mMyFeedbackLayout = (LinearLayout) finder.findRequiredView(source, R.id.my_feedback_layout, "field 'mMyFeedbackLayout'");
        target.mFaceImageView = (ImageView) finder.findRequiredView(source, R.id.my_faceImageView, "field 'mFaceImageView'");
        target.mNickName = (TextView) finder.findRequiredView(source, R.id.my_nickname, "field 'mNickName'");
        target.mAccount_name = (TextView) finder.findRequiredView(source, R.id.my_account_name, "field 'mAccount_name'");
    }

    /**
     * Clears all eight references so the fragment drops its hold on the views.
     */
    public static void reset(MyFragment target) {
        target.mMyAccountLayout = null;
        target.mMyTopicLayout = null;
        target.mMyCollectionLayout = null;
        target.mMySettingLayout = null;
        target.mMyFeedbackLayout = null;
        target.mFaceImageView = null;
        target.mNickName = null;
        target.mAccount_name = null;
    }
}
