/*
 * ButterKnife binding for EditMyMedicalTeamActivity. The constructor finds four views in the given
 * source by id and assigns them to the activity's fields, casting each to its expected type.
 * unbind clears the target reference and those fields, and a second unbind call throws.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

public class EditMyMedicalTeamActivity_ViewBinding implements Unbinder {
    private EditMyMedicalTeamActivity target;

    /**
     * A view that is absent or of the wrong type fails here with an error naming the field, so the
     * layout must contain all four ids.
     */
    public EditMyMedicalTeamActivity_ViewBinding(EditMyMedicalTeamActivity target, View source) {
        this.target = target;

        target.editText_MedicalTeamName = Utils.findRequiredViewAsType(source, R.id.editText_MedicalTeamName, "field 'editText_MedicalTeamName'", EditText.class);
        target.recyclerView_medicalTeamMembers = Utils.findRequiredViewAsType(source, R.id.recyclerView_medicalTeamMembers, "field 'recyclerView_medicalTeamMembers'", RecyclerView.class);
        target.recyclerView_openedMedicalService = Utils.findRequiredViewAsType(source, R.id.recyclerView_openedMedicalService, "field 'recyclerView_openedMedicalService'", RecyclerView.class);
        target.image_myMedicalTeamHead = Utils.findRequiredViewAsType(source, R.id.image_myMedicalTeamHead, "field 'image_myMedicalTeamHead'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditMyMedicalTeamActivity target = this.target;
        // The target is cleared before the fields so any later unbind call sees null and throws
        // instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.editText_MedicalTeamName = null;
        target.recyclerView_medicalTeamMembers = null;
        target.recyclerView_openedMedicalService = null;
        target.image_myMedicalTeamHead = null;
    }
}
