package com.prirorel.tech2real.my.setting;

class UpdateMobileActivity$10 implements Runnable {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$10(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void run() {
        // Swaps the entry frame for the verify frame. The number is shown in its three "xxx xxxx
        // xxxx" groups.
        this.activity.resetFrame.setVisibility(8);
        this.activity.verifyFrame.setVisibility(0);
        // phoneNumber was stored by the get-code click, so it still holds the spaced 13-char form.
        String[] text = this.activity.phoneNumber.split(" ");
        this.activity.phoneSegmentView.setText(text[0]);
        this.activity.prefixFourView.setText(text[1]);
        this.activity.postFourView.setText(text[2]);
    }
}
