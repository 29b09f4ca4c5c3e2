package com.prirorel.tech2real.my.setting;

import android.view.View;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

class UpdateMobileActivity$8 implements View.OnClickListener {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$8(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void onClick(View v) {
        // After a successful change the button reads "完成", and a click only closes the screen.
        if (this.activity.phoneChanged) {
            this.activity.finish();
            return;
        }
        this.activity.phoneNumber = this.activity.phoneEdit.getText().toString();
        String authcode = this.activity.authCodeEdit.getText().toString();
        // Only the phone length is checked here. The auth code is sent exactly as typed.
        if (this.activity.phoneNumber.length() != 13) {
            StrUtil.showToast(this.activity, "手机号无效");
            return;
        }
        String[] parts = this.activity.phoneNumber.split(" ");
        // The number is rebuilt without spaces, the same way as when the code was requested. A
        // number edited since then is sent in its new form.
        String phoneNumber = parts[0] + parts[1] + parts[2];
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this.activity, this.activity, Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "setUserPhoneNum");
        task.addParam("user_guid", UserMangerHelper.getUserGuid());
        task.addParam("long_session", UserMangerHelper.getLongSession());
        task.addParam("phone", phoneNumber);
        task.addParam("authcode", authcode);
        task.addParam("product_guid", "001");
        SOApplication.getInstance().addTask(task);
        this.activity.showLoading();
    }
}
