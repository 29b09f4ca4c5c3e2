/*
 * Plain WebView subclass that adds nothing; it is built in code from a Context.
 */
package com.prirorel.tech2real.ui.view.control;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView created in code and added to a page's webview_frame.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }
}
