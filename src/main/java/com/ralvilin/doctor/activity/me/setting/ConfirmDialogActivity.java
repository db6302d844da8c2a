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
 * The settings' yes/no prompts: the layout's txtContent shows the question, OK runs onConfirm (by
 * default RESULT_OK for SettingActivity) and closes, Cancel and back close with the canceled result.
 */
public abstract class ConfirmDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(ConfirmDialogActivity.class);

    /** The question shown. */
    protected abstract int getMessageId();

    protected void onConfirm() {
        setResult(Activity.RESULT_OK, getIntent());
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

        ((TextView) findViewById(R.id.txtContent)).setText(getMessageId());
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("Click button to ok.");
                onConfirm();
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
