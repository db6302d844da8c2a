/*
 * Shows a confirmation dialog as its own activity: OK returns RESULT_OK with the launching intent,
 * while Cancel and the back key close it without setting a result, so the caller receives
 * RESULT_CANCELED. Opening and closing both play the same menu_in/menu_out animation pair.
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

public class DcmErrorAgainDialogActivity extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(DcmErrorAgainDialogActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_dcm_error_again;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches that no view handles unconsumed.
        return false;
    }

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        closeDialog(false);
    }

    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        // The launching intent is passed back unchanged as the result data.
        setResult(RESULT_OK, getIntent());
        closeDialog(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it leaves through closeDialog and gets the custom exit
        // animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
