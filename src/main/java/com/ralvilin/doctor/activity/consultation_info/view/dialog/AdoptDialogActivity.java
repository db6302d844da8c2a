/*
 * Shows a dialog-style screen that ignores touches and the back key, then after two seconds
 * returns RESULT_OK with the launching intent and closes itself. The menu_in/menu_out transition
 * plays both when it opens and when it finishes.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdoptDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(AdoptDialogActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_adopt;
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
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling super consumes every touch that no view handles, so
        // tapping outside the content does not close the screen.
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        // The Handler is created in onCreate on the main thread, so the delayed finish runs there;
        // since back and stray touches are swallowed, this 2000 ms timer is what closes the
        // screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK, getIntent());
                AdoptDialogActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key stops the user from leaving before the timer has set
            // RESULT_OK.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
