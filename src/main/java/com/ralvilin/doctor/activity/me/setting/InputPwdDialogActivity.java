package com.ralvilin.doctor.activity.me.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opened from the settings when a login password is already set. The app has no call that checks
 * the current password; a new one is set with an SMS code, so OK opens SetLoginPasswordActivity
 * and Cancel or back close the prompt.
 */
public class InputPwdDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(InputPwdDialogActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_input_pwd;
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

        ((TextView) findViewById(R.id.txtContent)).setText(R.string.tips_reset_login_password);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("Click button to ok.");
                startActivity(new Intent(InputPwdDialogActivity.this, SetLoginPasswordActivity.class));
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
