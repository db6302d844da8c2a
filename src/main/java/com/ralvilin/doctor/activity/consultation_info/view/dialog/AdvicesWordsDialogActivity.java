/*
 * Displays a one-button acknowledgement: pressing OK returns RESULT_OK with the launching intent
 * and closes the screen. The menu_in/menu_out transition plays when it opens and when it finishes.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvicesWordsDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(AdvicesWordsDialogActivity.class);

    /**
     * Handing back the launching intent means any extras the caller supplied come back with the
     * result.
     */
    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_advices_words;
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
        // Returning false without calling super skips the window's close-on-touch-outside
        // handling, so stray taps leave the dialog open. Back is not overridden, so it closes the
        // dialog with no result set.
        return false;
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
    }
}
