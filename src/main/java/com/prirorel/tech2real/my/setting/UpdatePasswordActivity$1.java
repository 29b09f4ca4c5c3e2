package com.prirorel.tech2real.my.setting;

import android.view.View;

class UpdatePasswordActivity$1 implements View.OnClickListener {
    final UpdatePasswordActivity activity;

    UpdatePasswordActivity$1(UpdatePasswordActivity updatePasswordActivity) {
        this.activity = updatePasswordActivity;
    }

    @Override
    public void onClick(View v) {
        // Back arrow. Leaves without changing the password.
        this.activity.finish();
    }
}
