/*
 * Three-way prompt. OnBtnSave and OnBtnNoSave both finish with RESULT_OK and a "data" bundle whose
 * "IS_SAVE" boolean tells them apart. OnBtnCancel and the back key finish with no result. The
 * caller must check the result code before reading IS_SAVE, because a cancelled dialog returns no
 * data at all.
 */
package com.ralvilin.doctor.activity.add_consultation.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveConsultationDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(SaveConsultationDialogActivity.class);

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        finish();
    }

    public void OnBtnNoSave(View view) {
        logger.debug("Click button to ok.");

        Intent i = getIntent();
        // The new bundle replaces any "data" extra the launcher put on this intent, so only
        // IS_SAVE comes back.
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_SAVE", false);

        i.putExtra("data", bundle);
        setResult(RESULT_OK,i);
        finish();
    }

    public void OnBtnSave(View view) {
        logger.debug("Click button to ok.");

        Intent i = getIntent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_SAVE", true);

        i.putExtra("data", bundle);
        setResult(RESULT_OK,i);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_save_consultation;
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
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Calling this right after super.onCreate applies the menu_in/menu_out pair to the opening
        // transition of the dialog.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }
}
