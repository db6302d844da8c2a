/*
 * Shows a two-button confirmation built from the ml_dialog_delete_voice layout. OK returns
 * RESULT_OK with the launching intent. Cancel finishes without a result, so the caller sees
 * RESULT_CANCELED. Opening and closing both play the menu_in/menu_out transition, through onCreate
 * and the overridden finish.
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

public class DeleteVoiceDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(DeleteVoiceDialogActivity.class);

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        finish();
    }

    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        // Returning the launching intent lets the caller read back the extras it sent when it
        // handles the confirmation.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_delete_voice;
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
        // Returning false without calling super leaves stray touches unhandled, so the dialog
        // stays open; back is not overridden and closes it with no result set.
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
