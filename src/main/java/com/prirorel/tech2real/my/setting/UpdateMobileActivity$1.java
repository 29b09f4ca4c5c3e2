package com.prirorel.tech2real.my.setting;

import android.view.View;

class UpdateMobileActivity$1 implements View.OnClickListener {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$1(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void onClick(View arg0) {
        // Back arrow. Closes without saving anything.
        this.activity.finish();
    }
}
