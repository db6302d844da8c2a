/*
 * Shows a small dialog that asks whether to save a picture or a video and returns the choice to
 * its caller. The launching intent's "data" bundle decides which button is visible. Each save
 * button puts a new "data" bundle on the caller's own intent, with IS_SAVE_PICTURE set to true for
 * the picture or false for the video, sets RESULT_OK and finishes. Cancel, or any touch that
 * reaches the activity, finishes without calling setResult, so the caller sees Android's default
 * RESULT_CANCELED.
 */
package com.ralvilin.doctor.activity.check_picture.dialog;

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

public class SaveFilesDialogActivity extends BaseActivity {

    private static Logger logger = LoggerFactory.getLogger(SaveFilesDialogActivity.class);

    public void OnCancel(View view) {
        logger.debug("Click button to cancel.");
        finish();
    }

    public void OnSavePicture(View view) {
        logger.debug("Click button to save picture.");
        // The caller's own intent is sent back, so any extras it carried return with it. putExtra
        // replaces its "data" bundle with the new one.
        Intent data = getIntent();
        Bundle b = new Bundle();
        b.putBoolean("IS_SAVE_PICTURE", true);
        data.putExtra("data", b);
        setResult(RESULT_OK, data);
        finish();
    }

    public void OnSaveVideo(View view){
        logger.debug("Click button to save video.");
        Intent data = getIntent();
        Bundle b = new Bundle();
        b.putBoolean("IS_SAVE_PICTURE", false);
        data.putExtra("data", b);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_save_files;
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
        // This runs after super.finish so the exit animation applies to this close, whichever path
        // led here.
        overridePendingTransition(R.anim.record_activity_in, R.anim.record_activity_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.record_click_activity_in, R.anim.record_click_activity_out);

        Intent data = getIntent();
        Bundle b = data.getBundleExtra("data");
        if(b != null) {
            // The default is true, so a bundle without the key, like a missing bundle, leaves the
            // layout's picture button as it is.
            boolean isSavePicture = b.getBoolean("IS_SAVE_PICTURE", true);
            if(!isSavePicture) {
                ((Button)findViewById(R.id.btnSavePic)).setVisibility(View.GONE);
                ((Button)findViewById(R.id.btnSaveVideo)).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no button consumes reach here, such as taps around the buttons, and
        // they close the dialog.
        finish();
        return true;
    }
}
