/*
 * Asks the user to agree to, refuse or defer a transfer, and returns that choice to the caller.
 * Each button handler writes a STATUS string into a new Bundle, stores it under the "data" extra
 * of the launching intent, sets RESULT_OK with that intent and finishes. Touches outside the
 * buttons and the back key are consumed, so the screen closes only when one of the three buttons
 * is pressed.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdoptTransferDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(AdoptTransferDialogActivity.class);

    /**
     * Reports REFUSE_TRANSFER. Even this cancel path sets RESULT_OK, so the caller must read
     * STATUS rather than the result code to tell the three choices apart.
     */
    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("STATUS", "REFUSE_TRANSFER");
        intent.putExtra("data", bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("STATUS", "AGREE_TRANSFER");
        intent.putExtra("data", bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reports NOTSURE_TRANSFER, the third outcome, which lets the caller treat the decision as
     * deferred. The log text is the same as for OK.
     */
    public void OnBtnWait(View view) {
        logger.debug("Click button to ok.");
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("STATUS", "NOTSURE_TRANSFER");
        intent.putExtra("data", bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_adopt_transfer;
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
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
