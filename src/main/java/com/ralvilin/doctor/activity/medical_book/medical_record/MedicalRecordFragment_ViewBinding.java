/*
 * Links MedicalRecordFragment's no-data text, record list and no-content layout fields to views
 * found in the inflated layout, and sets them back to null on unbind.
 */
package com.ralvilin.doctor.activity.medical_book.medical_record;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

public class MedicalRecordFragment_ViewBinding implements Unbinder {
  private MedicalRecordFragment target;

  /**
   * findRequiredViewAsType throws when no view with the id exists under source or the view has
   * another type; the quoted field name appears in that message.
   */
  public MedicalRecordFragment_ViewBinding(MedicalRecordFragment target, View source) {
    this.target = target;

    target.textNoData_medicalRecord = Utils.findRequiredViewAsType(source, R.id.textNoData_medicalRecord, "field 'textNoData_medicalRecord'", TextView.class);
    target.recyclerView_medicalRecord = Utils.findRequiredViewAsType(source, R.id.recyclerView_medicalRecord, "field 'recyclerView_medicalRecord'", RecyclerView.class);
    target.layout_noContent = Utils.findRequiredViewAsType(source, R.id.layout_noContent, "field 'layout_noContent'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    MedicalRecordFragment target = this.target;
    // Clearing target first makes any later unbind throw instead of running a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textNoData_medicalRecord = null;
    target.recyclerView_medicalRecord = null;
    target.layout_noContent = null;
  }
}
