package com.prirorel.tech2real.my.setting;

import android.view.View;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;

class UpdateMobileActivity$3 implements View.OnClickListener {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$3(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void onClick(View v) {
        // The password is read before the field is cleared. The clear happens right after the
        // read, so the field never keeps the text once the request is queued.
        String passWord = this.activity.validatePasswordEdit.getText().toString();
        this.activity.validatePasswordEdit.setText("");
        // The result comes back through onRequestResult under the method name "getPrivileged". On
        // success that callback shows the new-number frame.
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this.activity, this.activity, Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "getPrivileged");
        task.addParam("user_guid", UserMangerHelper.getUserGuid());
        task.addParam("password", passWord);
        task.addParam("long_session", UserMangerHelper.getLongSession());
        SOApplication.getInstance().addTask(task);
        // The dialog is shown after the task is queued. onRequestResult dismisses it for every
        // outcome.
        this.activity.showProgressDialog("密码验证中");
    }
}
