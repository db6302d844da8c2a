/*
 * Activity that shows the welcome layout and closes itself when the close view is tapped. It keeps
 * no references to views, so releaseResources has nothing to free.
 */
package com.ralvilin.doctor.activity.login.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcomWelcomeDialogActivity extends BaseActivity {
    private static Logger LOG = LoggerFactory.getLogger(UcomWelcomeDialogActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.layout_ucom_welcome_dialog;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Empty because onCreate stores nothing in fields.
     */
    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing is the only action; no result is set for the caller.
        findViewById(R.id.ucom_welcome_page_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UcomWelcomeDialogActivity.this.finish();
            }
        });
    }
}
