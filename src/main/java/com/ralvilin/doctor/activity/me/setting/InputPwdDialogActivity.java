package com.ralvilin.doctor.activity.me.setting;

import android.content.Intent;

import com.ralvilin.doctor.R;

/**
 * Opened from the settings when a login password is already set. The app has no call that checks
 * the current password; a new one is set with an SMS code, so OK opens SetLoginPasswordActivity
 * and Cancel or back close the prompt.
 */
public class InputPwdDialogActivity extends ConfirmDialogActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_input_pwd;
    }

    @Override
    protected int getMessageId() {
        return R.string.tips_reset_login_password;
    }

    @Override
    protected void onConfirm() {
        startActivity(new Intent(this, SetLoginPasswordActivity.class));
    }
}
