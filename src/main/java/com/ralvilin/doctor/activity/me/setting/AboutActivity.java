/*
 * Shows the app name and the installed version name and code, under the base activity's back
 * button and title.
 */
package com.ralvilin.doctor.activity.me.setting;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.utils.Utils2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * About screen opened from the settings: the app name and the installed version.
 */
public class AboutActivity extends BaseActivity {
    /**
     * One logger shared by all instances, handed to BaseActivity through getLogger.
     */
    private static Logger logger = LoggerFactory.getLogger(AboutActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me_about;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * The screen keeps no fields, so there is nothing to release.
     */
    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back button and title are set after super.onCreate, which has already set the layout
        // from getLayoutId.
        super.initBackButton();
        super.setActionBarTitle(getString(R.string.title_about));

        ((TextView) findViewById(R.id.txtAppName)).setText(getString(R.string.app_name));
        // For example version name 2.3.1 with code 231 shows "V2.3.1 (231)".
        ((TextView) findViewById(R.id.txtVersion)).setText("V" + Utils2.getVersionName(this)
                + " (" + Utils2.getVersionCode(this) + ")");
    }
}
