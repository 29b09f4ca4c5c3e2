/*
 * Shows the agreement page in a web view that is built in code and added to the layout's frame.
 * The back button finishes the activity, and onDestroy tears the view down in reverse order.
 */
package com.prirorel.tech2real;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.view.control.MyWebView;

import prirorel.tech2real.R;

/**
 * 用户协议: the agreement page from the web server, shown like VersionLogActivity's page.
 */
public class TreatyActivity extends BaseGlideBackActivity {
    MyWebView webView;
    LinearLayout webviewFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_webview);
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText("用户协议");

        webviewFrame = (LinearLayout) findViewById(R.id.webview_frame);
        // Built with the application context and added by hand to webview_frame, so onDestroy can
        // detach it before destroying it.
        webView = new MyWebView(getApplicationContext());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webviewFrame.addView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every opening fetch the page from the server again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(Constants.webBaseUrl + "/html/treaty/treaty.html");
    }

    @Override
    protected void onDestroy() {
        // Detaches the view from the frame first, so destroy runs on a view that is no longer in
        // the hierarchy.
        webviewFrame.removeAllViews();
        webView.stopLoading();
        webView.destroy();
        webView = null;
        super.onDestroy();
    }
}
