/*
 * Shows a confirmation screen that either hands a call request back to the screen that launched it
 * or closes with nothing returned.
 */
package com.ralvilin.doctor.activity.contacts.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallDoctorPhoneDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(CallDoctorPhoneDialogActivity.class);

    public void OnCallDoctor(View view) {
        logger.debug("Click button to call system phone.");

        // Reuses the launching intent as the result and adds a bundle under "data" with type 1, so
        // the caller receives RESULT_OK with that bundle.
        Intent intent = this.getIntent();
        Bundle data = new Bundle();
        data.putInt("type", 1);
        intent.putExtra("data", data);
        this.setResult(Activity.RESULT_OK, intent);

        finish();
    }

    public void OnCancel(View view) {
        logger.debug("Click button to cancel.");
        // No setResult here, so the launching screen gets Android's default
        // Activity.RESULT_CANCELED.
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_call_doctor_phone;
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
        // Runs after super.finish() and uses the same pair of animations as onCreate, so opening
        // and closing animate alike.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any touch not consumed by a child view closes the screen without a result, the same as
        // OnCancel.
        finish();
        return true;
    }
}
