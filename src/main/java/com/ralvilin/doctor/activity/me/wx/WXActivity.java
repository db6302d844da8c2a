/*
 * Shows whether the flag stored under the wx_bind preference is set, and opens WXEntryActivity
 * when the bind row is tapped. refreshBindStatus runs in both onCreate and onResume. It copies the
 * flag into wxBound and wxAuthorized, then posts an empty message to statusHandler. statusHandler
 * sets the label text and color on a later pass of the thread's message loop, so the label follows
 * the stored preference each time the screen comes to the front.
 */
package com.ralvilin.doctor.activity.me.wx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.wxapi.WXEntryActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXActivity extends BaseActivity implements View.OnClickListener {
    private static Logger logger = LoggerFactory.getLogger(WXActivity.class);

    private LinearLayout bindLayout;
    private TextView bindStatusText;
    private boolean wxBound = false;
    private boolean wxAuthorized = false;

    private static String bindPreferenceKey = "wx_bind";

    /**
     * A missing preference reads as false, so a fresh install shows the unbound label; both flags
     * are always set together from this one value.
     */
    private void refreshBindStatus() {
        boolean bindStatus = SessionManager.getSharedPrefs(this).getBoolean(bindPreferenceKey, false);

        if (bindStatus) {
            wxBound = true;
            wxAuthorized = true;
        } else {
            wxBound = false;
            wxAuthorized = false;
        }

        statusHandler.sendEmptyMessage(0);
    }

    /**
     * Bound to the thread that constructs the activity, so label updates run there; the bound
     * label needs both flags true.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wxBound && wxAuthorized) {
                bindStatusText.setTextColor(0xff939393);
                bindStatusText.setText("已绑定");
            } else {
                bindStatusText.setTextColor(0xff53affe);
                bindStatusText.setText("未绑定");
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me_wx_main;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("个人信息");
        initBackButton();

        bindLayout = (LinearLayout) findViewById(R.id.llWxBand);
        bindLayout.setOnClickListener(this);

        bindStatusText = (TextView) findViewById(R.id.txtBind);

        // Runs only after bindStatusText is found, because the posted message reads that view.
        refreshBindStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reading here picks up a change made to the preference while another screen was in
        // front.
        refreshBindStatus();
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llWxBand:
                Intent nextIntent = new Intent(this, WXEntryActivity.class);
                startActivity(nextIntent);
                break;
        }
    }
}
