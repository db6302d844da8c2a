package com.ralvilin.doctor.activity.me.setting;

import com.ralvilin.doctor.R;

/**
 * Asks whether the cache is to be cleared. Only OK returns RESULT_OK; SettingActivity (request 81)
 * then deletes the ml_home cache itself. Cancel and back leave the canceled result.
 */
public class ClearCacheDialogActivity extends ConfirmDialogActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_clear_cache;
    }

    @Override
    protected int getMessageId() {
        return R.string.tips_confirm_clear_cache;
    }
}
