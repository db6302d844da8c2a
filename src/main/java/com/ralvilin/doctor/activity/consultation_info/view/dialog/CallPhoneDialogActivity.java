/*
 * Lets the user choose whether to phone the doctor or the patient, and returns that choice. A
 * caller may pass a "data" Bundle with IS_SHOW_DOCTOR set to false; onCreate then hides the doctor
 * button and shows the patient button. Either call button stores IS_CALL_DOCTOR in a new "data"
 * Bundle on the launching intent and returns RESULT_OK. Cancel and any unhandled touch finish
 * without setting a result.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPhoneDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(CallPhoneDialogActivity.class);

    public void OnCallDoctor(View view) {
        logger.debug("Click button to call doctor.");
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        // The new bundle replaces the "data" Bundle the caller sent under the same key, so the
        // IS_SHOW_DOCTOR flag is not sent back.
        bundle.putBoolean("IS_CALL_DOCTOR", true);
        intent.putExtra("data", bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void OnCallPatient(View view) {
        logger.debug("Click button to call patient.");
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_CALL_DOCTOR", false);
        intent.putExtra("data", bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void OnCancel(View view) {
        logger.debug("Click button to cancel.");
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_call_phone;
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
        // Any touch that no button consumes, such as a tap outside the dialog, dismisses it the
        // same way cancel does.
        finish();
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
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("data");
        if (bundle != null) {
            // The default is true, so when the key is absent the layout's initial button
            // visibility is kept; when the bundle itself is missing, this block is skipped.
            boolean isShowDoctor = bundle.getBoolean("IS_SHOW_DOCTOR", true);
            if (!isShowDoctor) {
                ((Button)findViewById(R.id.btnCallDoctor)).setVisibility(View.GONE);
                ((Button)findViewById(R.id.btnCallPatient)).setVisibility(View.VISIBLE);
            }
        }
    }
}
