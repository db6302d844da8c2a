/*
 * Shows a tip that closes itself. onCreate schedules a runnable that sets RESULT_OK and finishes
 * after 2000 ms. onKeyDown and onTouchEvent consume back presses and touches, so the user cannot
 * dismiss the tip early.
 */
package com.ralvilin.doctor.activity.add_consultation.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveConsultationTipsDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(SaveConsultationTipsDialogActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_save_consultation_tips;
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
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        // Close the tip automatically after two seconds
        new Handler().postDelayed(new Runnable() {
            public void run() {
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Swallow the back key while the tip is shown
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true marks every touch that reaches the activity itself as handled, so tapping
        // the tip does nothing.
        return true;
    }
}
