package com.prirorel.tech2real.my.setting;

class UpdateMobileActivity$9 implements Runnable {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$9(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void run() {
        // Marks completion. The next commit click finishes the activity because phoneChanged is
        // now true.
        this.activity.commitButton.setText("完成");
        this.activity.nicknameFrame.setVisibility(8);
    }
}
