package com.prirorel.tech2real.my.setting;

import android.view.View;

class UpdateMobileActivity$5 implements View.OnClickListener {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$5(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void onClick(View v) {
        // Clearing the text also fires the watcher, which hides this button again.
        this.activity.phoneEdit.setText("");
    }
}
