package com.prirorel.tech2real.project;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.view.control.MyWebView;

import prirorel.tech2real.R;

public class BannerWebActivity extends BaseGlideBackActivity {
    MyWebView webView;
    LinearLayout webviewFrame;
    TextView titleView;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_webview);
        url = getIntent().getStringExtra("url");
        if(url.indexOf("http") != 0) {
            url = "http://" + url;
        }
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText("硬见");

        webviewFrame = (LinearLayout) findViewById(R.id.webview_frame);

        webView = new MyWebView(getApplicationContext());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webviewFrame.addView(webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);

        // Older versions load images only after the page has finished
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // On newer platforms the flag is already true, so this does nothing. On older ones
                // it turns images on once the first page has finished.
                if(!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
            }
        });
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected void onDestroy() {
        // Detach first, then stop and destroy. The fields are null afterwards, so no callback may
        // use them after this point.
        webviewFrame.removeAllViews();
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        webviewFrame = null;

        super.onDestroy();
    }
}
