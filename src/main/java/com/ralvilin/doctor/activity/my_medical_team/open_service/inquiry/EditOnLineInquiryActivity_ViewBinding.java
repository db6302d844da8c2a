package com.ralvilin.doctor.activity.my_medical_team.open_service.inquiry;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * Binds EditOnLineInquiryActivity's amount field and the two derived amounts.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class EditOnLineInquiryActivity_ViewBinding implements Unbinder {
    private EditOnLineInquiryActivity target;

    public EditOnLineInquiryActivity_ViewBinding(EditOnLineInquiryActivity target, View source) {
        this.target = target;

        target.textTax = Utils.findRequiredViewAsType(source, R.id.textTax, "field 'textTax'", TextView.class);
        target.edit_serviceAmount = Utils.findRequiredViewAsType(source, R.id.edit_serviceAmount, "field 'edit_serviceAmount'", EditText.class);
        target.textRealMoney = Utils.findRequiredViewAsType(source, R.id.textRealMoney, "field 'textRealMoney'", TextView.class);
    }

    @Override
    public void unbind() {
        EditOnLineInquiryActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textTax = null;
        target.edit_serviceAmount = null;
        target.textRealMoney = null;
    }
}
