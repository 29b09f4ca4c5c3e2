package com.prirorel.tech2real.my.setting;

import android.view.View;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

class UpdateMobileActivity$6 implements View.OnClickListener {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$6(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.phoneNumber = this.activity.phoneEdit.getText().toString();
        // Only a 13-char "xxx xxxx xxxx" value is accepted. The split below relies on the
        // separators the watcher keeps at 3 and 8.
        if (this.activity.phoneNumber.length() != 13) {
            StrUtil.showToast(this.activity, "手机号无效");
            return;
        }
        String[] parts = this.activity.phoneNumber.split(" ");
        // Example: "138 0013 8000" gives "13800138000". Only digits, without spaces, go to the
        // server and to the comparison.
        String phoneNumber = parts[0] + parts[1] + parts[2];
        // The number already on the account is refused before any SMS is requested.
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
