/*
 * Binds one patient row: the name, an avatar loaded from icon with the name also passed to
 * CircleImageView, a summary line, and optional label tags in a FlowLayout.
 */
package com.ralvilin.doctor.activity.digital_ward.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.FlowLayout;
import com.ralvilin.doctor.utils.DateUtils;
import com.ralvilin.doctor.utils.glide.ImageLoader;

import java.util.List;

/**
 * for wechat patient info view binding
 */
public class WechatBindPatientAdapter extends BaseQuickAdapter {

    public WechatBindPatientAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindItem(baseViewHolder, ((Patient) o));
    }

    protected void bindItem(BaseViewHolder holder, Patient patient) {

        holder.setText(R.id.item_wechat_patient_tv_name, patient.patientName);
        CircleImageView iconPatient = (CircleImageView) holder.getView(R.id.item_wechat_patient_avatar);
        iconPatient.setCustomName(patient.patientName,patient.icon);
        ImageLoader.load(holder.itemView.getContext(),patient.icon,iconPatient);
        // Age, sex and the formatted discharge date are joined with " | ", skipping empty parts.
        // For example, age "45", an empty sex and a date string give "45 | " followed by the date.
        // age and sex must not be null, since equals is called on them.
        String time = DateUtils.formatDate(patient.dischargeDate);
        String info = "";
        if (!patient.age.equals("")) {
            info = info + patient.age;
        }
        if (!patient.sex.equals("")) {
            info = info + (info.isEmpty() ? patient.sex : " | " + patient.sex);
        }
        if (!time.equals("")) {
            info = info + (info.isEmpty() ? time : " | " + time);
        }
        holder.setText(R.id.item_wechat_patient_tv_info, info);

        //set labels
        FlowLayout flPatientLabels = (FlowLayout) holder.getView(R.id.fl_patient_labels);
        // Tags from the previous bind of a reused holder are cleared before new ones are added.
        flPatientLabels.removeAllViews();
        // With null or empty labels, the tag area is removed from the layout rather than left
        // blank.
        if (patient.labels != null && patient.labels.size() > 0) {
            flPatientLabels.setVisibility(View.VISIBLE);
            flPatientLabels.showPreviewTags(holder.itemView.getContext(), patient.labels,
                    flPatientLabels, false);
        } else {
            flPatientLabels.setVisibility(View.GONE);
        }
    }
}
