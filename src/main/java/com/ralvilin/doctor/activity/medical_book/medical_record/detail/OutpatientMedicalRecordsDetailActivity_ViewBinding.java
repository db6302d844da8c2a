/*
 * Connects the detail activity to its layout. The constructor finds each required view in source
 * by id, stores it in the matching activity field, and routes clicks on the conversation view to
 * onViewClicked. unbind undoes all of this and can succeed only once per binding.
 */
package com.ralvilin.doctor.activity.medical_book.medical_record.detail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * 门诊病历详情 的 ViewBinding
 */
public class OutpatientMedicalRecordsDetailActivity_ViewBinding implements Unbinder {
    private OutpatientMedicalRecordsDetailActivity target;
    /**
     * Kept so that unbind can still remove the click listener after the activity field has been
     * cleared.
     */
    private View conversationView;

    public OutpatientMedicalRecordsDetailActivity_ViewBinding(final OutpatientMedicalRecordsDetailActivity target, View source) {
        this.target = target;

        View view;
        target.text_hospital_medicalRecordDetail = Utils.findRequiredViewAsType(source, R.id.text_hospital_medicalRecordDetail, "field 'text_hospital_medicalRecordDetail'", TextView.class);
        target.text_date_medicalRecordDetail = Utils.findRequiredViewAsType(source, R.id.text_date_medicalRecordDetail, "field 'text_date_medicalRecordDetail'", TextView.class);
        target.text_diagnosis_medicalRecordDetail = Utils.findRequiredViewAsType(source, R.id.text_diagnosis_medicalRecordDetail, "field 'text_diagnosis_medicalRecordDetail'", TextView.class);
        target.recyclerView_images_medicalRecordDetail = Utils.findRequiredViewAsType(source, R.id.recyclerView_images_medicalRecordDetail, "field 'recyclerView_images_medicalRecordDetail'", RecyclerView.class);
        // Looked up once and then cast, because the same view serves both as a field and as the
        // click source.
        view = Utils.findRequiredView(source, R.id.textConversation_MedicalRecord, "field 'textConversation_MedicalRecord' and method 'onViewClicked'");
        target.textConversation_MedicalRecord = Utils.castView(view, R.id.textConversation_MedicalRecord, "field 'textConversation_MedicalRecord'", TextView.class);
        conversationView = view;
        // DebouncingOnClickListener passes the clicked view to onViewClicked, which switches on
        // its id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        target.text_name_medicalRecordDetail = Utils.findRequiredViewAsType(source, R.id.text_name_medicalRecordDetail, "field 'text_name_medicalRecordDetail'", TextView.class);
    }

    @Override
    public void unbind() {
        OutpatientMedicalRecordsDetailActivity target = this.target;
        // A second call finds target null and throws, because the first call cleared it.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the activity's view fields are null, so activity code that uses them must not
        // run after unbind.
        target.text_hospital_medicalRecordDetail = null;
        target.text_date_medicalRecordDetail = null;
        target.text_diagnosis_medicalRecordDetail = null;
        target.recyclerView_images_medicalRecordDetail = null;
        target.textConversation_MedicalRecord = null;
        target.text_name_medicalRecordDetail = null;

        // The listener is removed before the reference is dropped, so later clicks on that view no
        // longer reach the activity.
        conversationView.setOnClickListener(null);
        conversationView = null;
    }
}
