package com.prirorel.tech2real.my.setting;

import android.text.Editable;
import android.text.TextWatcher;

class UpdateMobileActivity$4 implements TextWatcher {
    final UpdateMobileActivity activity;

    UpdateMobileActivity$4(UpdateMobileActivity updateMobileActivity) {
        this.activity = updateMobileActivity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Editable etEditable = this.activity.phoneEdit.getEditableText();
        // A single-char delete at index 3 or 8 is left alone, so backspace can remove a separator.
        // Otherwise the space would be reinserted straight away.
        if (before != 1 || (start != 3 && start != 8)) {
            // Each edit below changes the Editable, which fires this watcher again. One correction
            // per call is enough, because the next call fixes whatever remains.
            switch (this.activity.phoneSegmentState(etEditable.toString())) {
                case 1:
                    int markStart = this.activity.findInvalidSpaceIndex(etEditable.toString());
                    etEditable.delete(markStart, markStart + 1);
                    return;
                case 2:
                    etEditable.insert(3, String.valueOf(' '));
                    return;
                case 3:
                    etEditable.insert(8, String.valueOf(' '));
                    return;
                case 4:
                    // Drops the last char whenever the text passes 13 chars, for example a 14th
                    // digit typed at the end.
                    etEditable.delete(etEditable.length() - 1, etEditable.length());
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is shown only while the field has text.
        if (s.length() != 0) {
            this.activity.clearPhoneButton.setVisibility(0);
        } else {
            this.activity.clearPhoneButton.setVisibility(8);
        }
    }
}
