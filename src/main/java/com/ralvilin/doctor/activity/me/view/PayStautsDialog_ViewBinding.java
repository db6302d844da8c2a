package com.ralvilin.doctor.activity.me.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * Binds PayStautsDialog's views inside the dialog's window.
 * Every lookup is required: a missing id or a wrong widget type throws while the dialog is
 * created. The quoted field names only appear in that exception message.
 */
public class PayStautsDialog_ViewBinding implements Unbinder {
    private PayStautsDialog target;

    public PayStautsDialog_ViewBinding(PayStautsDialog target, View source) {
        this.target = target;

        target.tv_withdraw_status = Utils.findRequiredViewAsType(source, R.id.tv_withdraw_status, "field 'tv_withdraw_status'", TextView.class);
        target.image_withdrawAnimIcon = Utils.findRequiredViewAsType(source, R.id.image_withdrawAnimIcon, "field 'image_withdrawAnimIcon'", ImageView.class);
        target.tv_withdraw_succ_prompt = Utils.findRequiredViewAsType(source, R.id.tv_withdraw_succ_prompt, "field 'tv_withdraw_succ_prompt'", TextView.class);
    }

    @Override
    public void unbind() {
        PayStautsDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv_withdraw_status = null;
        target.image_withdrawAnimIcon = null;
        target.tv_withdraw_succ_prompt = null;
    }
}
