package com.prirorel.tech2real.my.setting;

import android.view.View;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.util.StrUtil;

class UpdateMobileActivity$7 implements View.OnClickListener {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$7(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void onClick(View v) {
        // Same length rule and space stripping as the get-code button. This path does not compare
        // against the current number.
        this.activity.phoneNumber = this.activity.phoneEdit.getText().toString();
        if (this.activity.phoneNumber.length() != 13) {
            StrUtil.showToast(this.activity, "手机号无效");
            return;
        }
        String[] parts = this.activity.phoneNumber.split(" ");
        String phoneNumber = parts[0] + parts[1] + parts[2];
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this.activity, this.activity, Constants.apiUrl, null, 5, null, 0L, true);
        // This resend uses sendLoginAuthCode with a "phone" parameter. onRequestResult has no
        // branch for it, so it neither restarts the countdown nor changes frames.
        task.addParam("method", "sendLoginAuthCode");
        task.addParam("phone", phoneNumber);
        task.addParam("product_guid", "001");
        SOApplication.getInstance().addTask(task);
        this.activity.showLoading();
    }
}
