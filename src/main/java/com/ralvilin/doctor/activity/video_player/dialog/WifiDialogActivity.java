/*
 * A dialog-style activity that returns RESULT_OK, with the intent that launched it, once its
 * button handler runs. The back key and touches that reach the activity are consumed, so the
 * button handler is the exit the shown code offers. Every finish, from any caller, also clears
 * SettingActivity.logoutInProgress and plays the same enter/exit animation pair used when the
 * dialog opens.
 */
package com.ralvilin.doctor.activity.video_player.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.me.setting.SettingActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiDialogActivity extends BaseActivity {

    private static Logger logger = LoggerFactory.getLogger(WifiDialogActivity.class);

    /**
     * The public signature taking a View is the shape a layout onClick attribute needs. It hands
     * back the launching intent unchanged as the result data.
     */
    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_wifi_note;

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
    public void finish() {
        super.finish();
        // Clearing the flag here rather than in OnBtnOk means every finish path resets it, not
        // just the button.
        SettingActivity.logoutInProgress = false;
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

    }

    /* 屏蔽back键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as handled, so super never runs its default finish on
        // back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* 屏蔽触摸屏事件 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true unconditionally consumes every touch event that reaches the activity
        // itself.
        return true;
    }
}
