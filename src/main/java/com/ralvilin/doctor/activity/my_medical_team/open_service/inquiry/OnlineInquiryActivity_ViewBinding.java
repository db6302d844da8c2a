package com.ralvilin.doctor.activity.my_medical_team.open_service.inquiry;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * Binds OnlineInquiryActivity's switch, amount row and back button.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class OnlineInquiryActivity_ViewBinding implements Unbinder {
    private OnlineInquiryActivity target;

    public OnlineInquiryActivity_ViewBinding(OnlineInquiryActivity target, View source) {
        this.target = target;

        target.toggleButton_openInquiryService = Utils.findRequiredViewAsType(source, R.id.toggleButton_openInquiryService, "field 'toggleButton_openInquiryService'", ToggleButton.class);
        target.layout_InquisitionAmount = Utils.findRequiredViewAsType(source, R.id.layout_InquisitionAmount, "field 'layout_InquisitionAmount'", RelativeLayout.class);
        target.text_InquisitionAmount = Utils.findRequiredViewAsType(source, R.id.text_InquisitionAmount, "field 'text_InquisitionAmount'", TextView.class);
        target.imgBtnBack = Utils.findRequiredViewAsType(source, R.id.imgBtnBack, "field 'imgBtnBack'", ImageButton.class);
    }

    @Override
    public void unbind() {
        OnlineInquiryActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toggleButton_openInquiryService = null;
        target.layout_InquisitionAmount = null;
        target.text_InquisitionAmount = null;
        target.imgBtnBack = null;
    }
}
