/*
 * Copies view references from the inflated layout into eleven fields of SetTagAndRemarkActivity
 * when it is constructed, and clears them again in unbind. The target field is the only state, and
 * unbind may run only once per binding.
 */
package com.ralvilin.doctor.activity.medical_book.set_tag_and_remark;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.FlowLayout;

/**
 * Binds SetTagAndRemarkActivity's tag, remark and save-dialog views.

 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class SetTagAndRemarkActivity_ViewBinding implements Unbinder {
    /**
     * Non-null while the views are bound. unbind sets it to null, which is how a second call is
     * detected.
     */
    private SetTagAndRemarkActivity target;

    public SetTagAndRemarkActivity_ViewBinding(SetTagAndRemarkActivity target, View source) {
        this.target = target;

        // The lookups run in order. When one fails, the fields after it stay unassigned and the
        // exception names the failing field.
        target.flowLayout_patientTag = Utils.findRequiredViewAsType(source, R.id.flowLayout_patientTag, "field 'flowLayout_patientTag'", FlowLayout.class);
        target.scrollView_setTagAndRemark = Utils.findRequiredViewAsType(source, R.id.scrollView_setTagAndRemark, "field 'scrollView_setTagAndRemark'", ScrollView.class);
        target.text_complete = Utils.findRequiredViewAsType(source, R.id.text_complete, "field 'text_complete'", TextView.class);
        target.edit_remark = Utils.findRequiredViewAsType(source, R.id.edit_remark, "field 'edit_remark'", EditText.class);
        target.layout_dialog_in_saving = Utils.findRequiredViewAsType(source, R.id.layout_dialog_in_saving, "field 'layout_dialog_in_saving'", RelativeLayout.class);
        target.layout_dialog_confirm_save = Utils.findRequiredViewAsType(source, R.id.layout_dialog_confirm_save, "field 'layout_dialog_confirm_save'", RelativeLayout.class);
        target.tv_save_status = Utils.findRequiredViewAsType(source, R.id.tv_save_status, "field 'tv_save_status'", TextView.class);
        target.image_save = Utils.findRequiredViewAsType(source, R.id.image_save, "field 'image_save'", ImageView.class);
        target.text_cancel = Utils.findRequiredViewAsType(source, R.id.text_cancel, "field 'text_cancel'", TextView.class);
        target.rl_setTagAndRemark_note = Utils.findRequiredViewAsType(source, R.id.rl_setTagAndRemark_note, "field 'rl_setTagAndRemark_note'", RelativeLayout.class);
        target.tv_setTagAndRemark_tagNote = Utils.findRequiredViewAsType(source, R.id.tv_setTagAndRemark_tagNote, "field 'tv_setTagAndRemark_tagNote'", TextView.class);
    }

    @Override
    public void unbind() {
        // Read into a local before it is cleared, so the fields below can still be reset after the
        // binding is marked cleared.
        SetTagAndRemarkActivity target = this.target;
        // A second unbind throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Each field bound in the constructor is nulled here so the activity stops holding its
        // views. A view added to one list must also be added to the other.
        target.flowLayout_patientTag = null;
        target.scrollView_setTagAndRemark = null;
        target.text_complete = null;
        target.edit_remark = null;
        target.layout_dialog_in_saving = null;
        target.layout_dialog_confirm_save = null;
        target.tv_save_status = null;
        target.image_save = null;
        target.text_cancel = null;
        target.rl_setTagAndRemark_note = null;
        target.tv_setTagAndRemark_tagNote = null;
    }
}
