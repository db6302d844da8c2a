/*
 * Binds the nine view fields of EditPatientTagActivity to views looked up by id under a given root
 * view, and clears them again on unbind.
 */
package com.ralvilin.doctor.activity.medical_book.edit_patient_tag;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.FlowLayout;

public class EditPatientTagActivity_ViewBinding implements Unbinder {
  private EditPatientTagActivity target;

  /**
   * Each lookup finds the view by id under source and casts it to the field's type. ButterKnife's
   * findRequiredViewAsType throws if the view is missing or of another type, naming the field in
   * its message.
   */
  public EditPatientTagActivity_ViewBinding(EditPatientTagActivity target, View source) {
    this.target = target;

    target.flowLayout_patientTag = Utils.findRequiredViewAsType(source, R.id.flowLayout_patientTag, "field 'flowLayout_patientTag'", FlowLayout.class);
    target.edit_tag = Utils.findRequiredViewAsType(source, R.id.edit_tag, "field 'edit_tag'", EditText.class);
    target.text_save = Utils.findRequiredViewAsType(source, R.id.text_save, "field 'text_save'", TextView.class);
    target.layout_dialog_confirm_save = Utils.findRequiredViewAsType(source, R.id.layout_dialog_confirm_save, "field 'layout_dialog_confirm_save'", RelativeLayout.class);
    target.image_save = Utils.findRequiredViewAsType(source, R.id.image_save, "field 'image_save'", ImageView.class);
    target.tv_save_status = Utils.findRequiredViewAsType(source, R.id.tv_save_status, "field 'tv_save_status'", TextView.class);
    target.layout_dialog_in_saving = Utils.findRequiredViewAsType(source, R.id.layout_dialog_in_saving, "field 'layout_dialog_in_saving'", RelativeLayout.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.btnOk = Utils.findRequiredViewAsType(source, R.id.btnOk, "field 'btnOk'", Button.class);
  }

  @Override
  public void unbind() {
    // Clearing target first makes a second unbind throw. Nulling the fields drops the activity's
    // references to the views.
    EditPatientTagActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flowLayout_patientTag = null;
    target.edit_tag = null;
    target.text_save = null;
    target.layout_dialog_confirm_save = null;
    target.image_save = null;
    target.tv_save_status = null;
    target.layout_dialog_in_saving = null;
    target.btnCancel = null;
    target.btnOk = null;
  }
}
