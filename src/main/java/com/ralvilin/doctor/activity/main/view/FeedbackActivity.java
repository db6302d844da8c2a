package com.ralvilin.doctor.activity.main.view;

import android.webkit.JavascriptInterface;

import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;

public class FeedbackActivity extends CommonWebViewActivity {

    public static int REQUEST_CODE = 10088;

    @JavascriptInterface
    public void submit() {
        // WebView calls this from a background thread, not the UI thread.
        setResult(RESULT_OK);
        finish();
    }
}
