/*
 * Binds the introduction editor's EditText and its counter TextView into the activity by id,
 * failing if either is missing or of another type. unbind nulls both fields. Because target is
 * cleared first, a second unbind throws.
 */
package com.ralvilin.doctor.activity.my_medical_team.edit_introduce;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * 编辑我的团队简介
 */

public class EditMedicalTeamIntroduceActivity_ViewBinding implements Unbinder {
  private EditMedicalTeamIntroduceActivity target ;
  public EditMedicalTeamIntroduceActivity_ViewBinding(EditMedicalTeamIntroduceActivity target, View source) {
    this.target = target;
    target.edit_medicalTeamIntroduceActivity = Utils.findRequiredViewAsType(source, R.id.edit_medicalTeamIntroduceActivity, "field 'edit_medicalTeamIntroduceActivity'", EditText.class);
    target.txtCount = Utils.findRequiredViewAsType(source, R.id.txtCount, "field 'txtCount'", TextView.class);
  }

  @Override
  public void unbind() {
    EditMedicalTeamIntroduceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edit_medicalTeamIntroduceActivity = null;
    target.txtCount = null;
  }
}
