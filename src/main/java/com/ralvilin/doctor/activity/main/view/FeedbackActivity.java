package com.ralvilin.doctor.activity.main.view;

import android.webkit.JavascriptInterface;

import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;

public class FeedbackActivity extends CommonWebViewActivity {

    public static int REQUEST_CODE = 10088;

    @JavascriptInterface
    public void submit() {
        // -1 equals Activity.RESULT_OK. WebView calls this from a background thread, not the UI
        // thread.
        setResult(-1);
        finish();
    }
}
