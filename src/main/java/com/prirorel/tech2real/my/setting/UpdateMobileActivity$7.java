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
        // The same request as the get-code button, so onRequestResult restarts the countdown.
        task.addParam("method", "sendMobileAuthCode");
        task.addParam("mobile", phoneNumber);
        task.addParam("product_name", "硬见");
        SOApplication.getInstance().addTask(task);
        this.activity.showLoading();
    }
}
