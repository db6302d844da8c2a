/*
 * Two-button confirmation dialog that reports a confirmed delete by broadcast rather than by
 * result. OnBtnOk sends ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE_SUCCESS carrying the "data" bundle
 * it was launched with, then closes. OnBtnCancel just closes.
 */
package com.ralvilin.doctor.activity.add_consultation.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.utils.BroadcastActions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePictureDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(DeletePictureDialogActivity.class);

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        finish();
    }

    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        Intent curIntent = getIntent();
        // The bundle is forwarded untouched, so receivers get exactly what the launcher supplied.
        // It is null if the launcher passed no "data" extra, and the broadcast is still sent.
        Bundle bundle = curIntent.getBundleExtra("data");

        // 发送广播
        Intent i = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE_SUCCESS);
        i.putExtra("data", bundle);
        sendBroadcast(i);

        // No setResult is called, so the launching activity sees RESULT_CANCELED even after OK;
        // only the broadcast signals the confirmation.
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_delete_add_consultation_picture;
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
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }
}
