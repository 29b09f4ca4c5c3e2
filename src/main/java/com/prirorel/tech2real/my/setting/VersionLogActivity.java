/*
 * Shows the app's release notes in a WebView that is created in code and placed inside the
 * layout's frame. The page comes from a fixed path under Constants.webBaseUrl, with the installed
 * version code added as a query parameter. onDestroy detaches and destroys the WebView that
 * setupWebView created.
 */
package com.prirorel.tech2real.my.setting;

import android.content.pm.PackageManager;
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

public class VersionLogActivity extends BaseGlideBackActivity {
    MyWebView webView;
    LinearLayout webviewFrame;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_webview);
        setupWebView();
    }

    private void setupWebView() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText("更新日志");

        webviewFrame = (LinearLayout) findViewById(R.id.webview_frame);

        // The WebView is built from the application context rather than the activity and added in
        // code, so onDestroy can detach it from the frame before destroying it.
        webView = new MyWebView(getApplicationContext());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webviewFrame.addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        // With no cache, every opening fetches the page again from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebChromeClient(new WebChromeClient());

        // Starts at 1 so a failed package lookup still gives a usable URL. For example, an
        // installed versionCode of 57 produces ver=57 in the query.
        int versionCode = 1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String url = Constants.webBaseUrl + "/html/version/versionLog.html?appid=tech2real_android&ver=" + versionCode + "&productName=硬见";

        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The order matters: detach the view from its parent, stop any load, then destroy it. Both
        // fields are null afterwards, so nothing may touch them once this has run.
        webviewFrame.removeAllViews();
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        webviewFrame = null;

        super.onDestroy();
    }
}
