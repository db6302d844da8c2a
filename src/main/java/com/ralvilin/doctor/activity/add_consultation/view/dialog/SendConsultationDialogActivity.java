/*
 * Asks the user to confirm sending a consultation. OnBtnOk finishes with RESULT_OK and the
 * unchanged launching intent. OnBtnCancel and the back key finish with no result, which the caller
 * receives as RESULT_CANCELED. Both opening and closing play the menu_in/menu_out animations.
 */
package com.ralvilin.doctor.activity.add_consultation.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendConsultationDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(SendConsultationDialogActivity.class);

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        finish();
    }

    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        setResult(RESULT_OK,getIntent());
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_send_consultation_picture;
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
    public void finish(){
        super.finish();
        // Placed after super.finish so that the animation pair replaces the default exit
        // transition.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }
}
