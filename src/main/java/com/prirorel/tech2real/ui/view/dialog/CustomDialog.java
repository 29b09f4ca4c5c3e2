/*
 * Title-less dialog plus a factory for a full-screen wait dialog. The factory builds the dialog
 * and fills in its message, and the caller decides when to show and dismiss it.
 */
package com.prirorel.tech2real.ui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import prirorel.tech2real.R;

/**
 * Dialog without a title bar; the caller sets its content.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        // Must come before any content is set; Android rejects feature requests after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * A wait dialog (spinner and message) that fills the screen, so its "outside" view can take
     * taps around the box. The caller shows it.
     */
    public static CustomDialog showWaitDialog(Context context, String msg, boolean cancelable) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setContentView(R.layout.dialog_wait);
        // A transparent window background leaves only the layout's own box visible, with no
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Makes the window cover the whole screen, so the layout, not the window, decides where
        // the box sits.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((TextView) dialog.findViewById(R.id.textView1)).setText(msg);
        // When false, the back key does not close it, and it stays until the caller dismisses it.
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
