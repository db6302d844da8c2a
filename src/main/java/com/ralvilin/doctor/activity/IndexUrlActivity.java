/*
 * Hosts a web page whose URL arrives in the intent's "data" bundle and shows the page's title in
 * the title bar. Back handling works on the WebView history: pages reached after the first one are
 * stepped back through, and the screen closes once it is at the first URL or has no history. After
 * the first step back a close button appears, with the right-hand area widened to fit it, so the
 * user can leave without stepping through every page. The hardware back key and the on-screen back
 * area follow the same rule.
 */
package com.ralvilin.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.utils.Utils2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexUrlActivity extends BaseActivity {

    private static Logger logger = LoggerFactory.getLogger(IndexUrlActivity.class);

    private boolean loadFinished = false;
    private String pendingTitle = "";
    private String pendingSubTitle = "";
    private String initialUrl;

    private TextView closeButton;
    private LinearLayout rightLayout;
    private WebView webView;

    /**
     * Widens the right-hand area to 88dp, converted to pixels for this screen, and makes it as
     * tall as its parent so the close button has room.
     */
    private void setRightLayoutWidth() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils2.dpToPx(IndexUrlActivity.this, 88.0F), LinearLayout.LayoutParams.MATCH_PARENT);
        rightLayout.setLayoutParams(params);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_start_index;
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

    /**
     * Example: start at URL A, then follow a link to B. The first back press finds history, the
     * current URL B is not A, so it goes back to A and shows the close button. The second press
     * finds A equal to initialUrl and leaves the screen, even if the WebView still has earlier
     * history.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            String url = webView.getUrl();
            if (url.equals(initialUrl)) {
                super.onBackPressed();
            } else {
                webView.goBack();
                closeButton.setVisibility(View.VISIBLE);
                this.setRightLayoutWidth();
            }
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows a loading text until onReceivedTitle replaces it with the page's title.
        super.setActionBarTitle(getString(R.string.load_tips_loading));

        webView = (WebView) findViewById(R.id.wvContent);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                logger.debug("Web title is {}.", title);
                setActionBarTitle(title);
            }
        };
        webView.setWebChromeClient(webChromeClient);

        // Loading every link in this same WebView keeps it in the history that back handling
        // relies on.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);


        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            // Defaults to an empty string when the bundle has no "url"; if the whole bundle is
            // missing, nothing is loaded and initialUrl stays null.
            this.initialUrl = bundle.getString("url", "");
            webView.loadUrl(this.initialUrl);
        }


        closeButton = (TextView) findViewById(R.id.txtClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightLayout = (LinearLayout) findViewById(R.id.llRight);


        LinearLayout linearLayoutBack = (LinearLayout) findViewById(R.id.llBack);
        // Applies the same rule as onBackPressed, but finishes directly instead of going through
        // the default back handling.
        linearLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    String url = webView.getUrl();
                    if (url.equals(initialUrl)) {
                        finish();
                    } else {
                        webView.goBack();
                        closeButton.setVisibility(View.VISIBLE);
                        IndexUrlActivity.this.setRightLayoutWidth();

                    }
                } else {
                    finish();
                }
            }
        });
    }

}
