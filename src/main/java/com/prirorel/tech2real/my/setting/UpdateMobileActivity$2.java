package com.prirorel.tech2real.my.setting;

import android.view.View;

class UpdateMobileActivity$2 implements View.OnClickListener {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$2(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void onClick(View v) {
        // 8 is View.GONE and 0 is View.VISIBLE. The password step replaces the current-number
        // display.
        this.activity.oldPhoneFrame.setVisibility(8);
        this.activity.validatePasswordFrame.setVisibility(0);
    }
}
