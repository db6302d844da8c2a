/*
 * Shows a dialog that states a dcm file size before loading, with tip text picked by a type value
 * from the launching intent's "data" bundle. OK returns RESULT_OK with that intent; Cancel and
 * back close with no result set.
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

public class DcmLoadDialogActivity extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(DcmLoadDialogActivity.class);

    private TextView contentView;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_dcm_load;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        Intent intent = getIntent();
        Bundle data = intent.getBundleExtra("data");
        // Without a "data" bundle the text is left as the layout defines it and contentView stays
        // null.
        if (data != null) {
            // Missing keys read as 0, so an absent dcmSize shows as 0 and an absent type falls to
            // the measure tip.
            long dcmSize = data.getLong("dcmSize");
            int type = data.getInt("type");
            contentView = findViewById(R.id.content);
            // Only type 1 picks the window-center tip; every other value, such as 0 or 2, gets the
            // measure tip, and both are filled with the size text from FileSizeUtils.formatSize.
            if (type == 1) {
                contentView.setText(String.format(getString(R.string.txt_window_center_tips), FileSizeUtils.formatSize(dcmSize)));
            } else {
                contentView.setText(String.format(getString(R.string.txt_measure_tips), FileSizeUtils.formatSize(dcmSize)));
            }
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
        // Back is consumed so it leaves through closeDialog like Cancel, not through the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeDialog(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every exit, button or back, passes through here, so SettingActivity.logoutInProgress is
     * always reset when the dialog goes.
     */
    public void closeDialog(boolean isAgain) {
        super.finish();
        SettingActivity.logoutInProgress = false;
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }
}
