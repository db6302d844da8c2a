/*
 * Binds seven views of a MyMedicalTeamActivity layout into that activity's fields and clears them
 * again. The constructor looks up each view by id under source with Utils.findRequiredViewAsType,
 * which fails and names the quoted field when a view is missing or of another type. unbind sets
 * the same seven fields to null so the activity stops referring to the views. Each binding can be
 * unbound once; a second call throws.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.ExpandTextView;

/**
 * 我的医疗团队
 */

public class MyMedicalTeamActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind; null afterwards marks the binding as cleared.
   */
  private MyMedicalTeamActivity target;

  public MyMedicalTeamActivity_ViewBinding(MyMedicalTeamActivity target, View source) {
    this.target = target;

    target.recyclerView_medicalTeamMembers = Utils.findRequiredViewAsType(source, R.id.recyclerView_medicalTeamMembers, "field 'recyclerView_medicalTeamMembers'", RecyclerView.class);
    target.recyclerView_openedMedicalService = Utils.findRequiredViewAsType(source, R.id.recyclerView_openedMedicalService, "field 'recyclerView_openedMedicalService'", RecyclerView.class);
    target.text_myMedicalTeamIntroduce = Utils.findRequiredViewAsType(source, R.id.text_myMedicalTeamIntroduce, "field 'text_myMedicalTeamIntroduce'", ExpandTextView.class);
    target.text_enterEditMode = Utils.findRequiredViewAsType(source, R.id.text_enterEditMode, "field 'text_enterEditMode'", TextView.class);
    target.text_MedicalTeamName = Utils.findRequiredViewAsType(source, R.id.text_MedicalTeamName, "field 'text_MedicalTeamName'", TextView.class);
    target.circleView_medicalTeam = Utils.findRequiredViewAsType(source, R.id.circleView_medicalTeam, "field 'circleView_medicalTeam'", CircleImageView.class);
    target.layout_teamBackground = Utils.findRequiredViewAsType(source, R.id.layout_teamBackground, "field 'layout_teamBackground'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    MyMedicalTeamActivity target = this.target;
    // The null check runs before any field is touched, so a second unbind throws instead of doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that the binding counts as used even if a later line fails.
    this.target = null;

    target.recyclerView_medicalTeamMembers = null;
    target.recyclerView_openedMedicalService = null;
    target.text_myMedicalTeamIntroduce = null;
    target.text_enterEditMode = null;
    target.text_MedicalTeamName = null;
    target.circleView_medicalTeam = null;
    target.layout_teamBackground = null;
  }
}
