/*
 * Shows the dcm parse error dialog, whose single Cancel button returns RESULT_OK with the
 * launching intent, while the back key closes it without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.ralvilin.doctor.activity.digital_ward.view.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.base.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmParseErrorDialogActivity extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(DcmParseErrorDialogActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_dcm_parse_error;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not handled by a view are left unconsumed.
        return false;
    }

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        // Unlike the other dialogs, the cancel button here reports RESULT_OK.
        setResult(RESULT_OK, getIntent());
        closeDialog(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back skips setResult, so only the button reports success.
            closeDialog(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void closeDialog(boolean isAgain) {
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }
}
