package com.prirorel.tech2real.my.setting;

class UpdateMobileActivity$11 implements Runnable {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$11(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void run() {
        // Runs only after getPrivileged succeeds with a "user" object.
        this.activity.validatePasswordFrame.setVisibility(8);
        this.activity.resetFrame.setVisibility(0);
    }
}
