/*
 * Shows a web page full-screen with no title bar, taking the URL from the intent's "url" string
 * extra. The session cookie from HttpSession is written into the WebView cookie store before
 * loading, so requests from the page share the app's session. Links keep loading inside the same
 * WebView. Unlike the other web screens, it does not turn on JavaScript, so the WebView keeps its
 * default setting.
 */
package com.ralvilin.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.utils.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoTitlebarUrlActivity extends BaseActivity {

    private static Logger logger = LoggerFactory.getLogger(NoTitlebarUrlActivity.class);

    private WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_no_titlebar_url_activity;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        String url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.no_titlebar_url_webview);

        CookieSyncManager.createInstance(this);
        // Set and synced before loadUrl so the first request already sends the session cookie.
        CookieManager.getInstance().setCookie("https://doctor-api.example/", HttpSession.cookie);
        CookieSyncManager.getInstance().sync();

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Returning true after loading the request here keeps every link inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        webView.loadUrl(url);
        webView.requestFocusFromTouch();
    }
}
