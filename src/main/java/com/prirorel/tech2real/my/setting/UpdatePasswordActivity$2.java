package com.prirorel.tech2real.my.setting;

import android.view.View;

class UpdatePasswordActivity$2 implements View.OnClickListener {
    final UpdatePasswordActivity activity;

    UpdatePasswordActivity$2(UpdatePasswordActivity updatePasswordActivity) {
        this.activity = updatePasswordActivity;
    }

    @Override
    public void onClick(View v) {
        // Any step other than 0 or 1 makes the click do nothing.
        if (this.activity.step == 0) {
            this.activity.verifyOldPassword();
        } else if (this.activity.step == 1) {
            this.activity.submitNewPassword();
        }
    }
}
