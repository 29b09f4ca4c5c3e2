package com.prirorel.tech2real.my.setting;

class UpdatePasswordActivity$3 implements Runnable {
    final UpdatePasswordActivity activity;

    UpdatePasswordActivity$3(UpdatePasswordActivity updatePasswordActivity) {
        this.activity = updatePasswordActivity;
    }

    @Override
    public void run() {
        // Shows both new-password fields and hides the old-password field, matching step 1.
        this.activity.newPasswordFrame.setVisibility(0);
        this.activity.confirmPasswordFrame.setVisibility(0);
        this.activity.oldPasswordFrame.setVisibility(8);
    }
}
