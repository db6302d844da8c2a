package com.ralvilin.doctor.activity.me.setting;

import com.ralvilin.doctor.R;

/**
 * Asks whether to sign out. Only OK returns RESULT_OK; SettingActivity (request 80) then reports
 * the login time and signs out. Cancel and back leave the canceled result.
 */
public class LogoutDialogActivity extends ConfirmDialogActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_logout;
    }

    @Override
    protected int getMessageId() {
        return R.string.tips_confirm_logout;
    }

    @Override
    public void finish() {
        super.finish();
        // SettingActivity sets this before opening the prompt; every close clears it, so a
        // canceled prompt can be opened again.
        SettingActivity.logoutInProgress = false;
    }
}
