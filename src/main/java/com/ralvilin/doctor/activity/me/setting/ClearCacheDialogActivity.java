package com.ralvilin.doctor.activity.me.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks whether the cache is to be cleared. Only OK returns RESULT_OK; SettingActivity (request 81)
 * then deletes the ml_home cache itself. Cancel and back leave the canceled result.
 */
public class ClearCacheDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(ClearCacheDialogActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_clear_cache;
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
        // Touches outside the buttons do not close the prompt.
        return false;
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

        ((TextView) findViewById(R.id.txtContent)).setText(R.string.tips_confirm_clear_cache);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("Click button to ok.");
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("Click button to cancel.");
                finish();
            }
        });
    }
}
