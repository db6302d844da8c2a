/*
 * Shows a dialog stating the size of the images to load, read as jpgSize from the launching
 * intent's "data" bundle. OK returns RESULT_OK with that intent; Cancel and back close with no
 * result set.
 */
package com.ralvilin.doctor.activity.digital_ward.view.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.me.setting.SettingActivity;
import com.ralvilin.doctor.activity.me.util.FileSizeUtils;
import com.ralvilin.doctor.base.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesLoadDialogActivity extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(SeriesLoadDialogActivity.class);

    private TextView contentView;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_series_load;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        Intent intent = getIntent();
        Bundle data = intent.getBundleExtra("data");
        // Without a "data" bundle the text keeps its layout value; a missing jpgSize key reads as
        // 0 and is formatted as that.
        if (data != null) {
            long jpgSize = data.getLong("jpgSize");
            contentView = findViewById(R.id.content);
            // FileSizeUtils.formatSize turns jpgSize into the text substituted into
            // txt_load_image_tips.
            contentView.setText(String.format(getString(R.string.txt_load_image_tips), FileSizeUtils.formatSize(jpgSize)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not handled by a view are left unconsumed.
        return false;
    }

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        closeDialog(false);
    }

    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        setResult(RESULT_OK, getIntent());
        closeDialog(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it leaves through closeDialog, the same as Cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeDialog(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void closeDialog(boolean isAgain) {
        super.finish();
        // Every exit, button or back, passes through here, so SettingActivity.logoutInProgress
        // does not stay true after the dialog is gone.
        SettingActivity.logoutInProgress = false;
        // Called after finish so the menu_in/menu_out pair also animates the exit.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }
}
