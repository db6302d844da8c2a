/*
 * Binds each HealthData group to one list row. The row shows the group's templateName and holds a
 * nested vertical RecyclerView, which a FollowupAdapter fills with the group's temlpateList and
 * the patient id. The patient comes from setPatient and is read each time a row with templates is
 * bound.
 */
package com.ralvilin.doctor.activity.medical_book.health_data;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.medical_book.health_data.model.HealthData;

import java.util.List;

public class HealDataAdapter extends BaseQuickAdapter<HealthData, BaseViewHolder> {

    private Patient patient;

    public HealDataAdapter(int layoutResId, List<HealthData> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HealthData item) {
        bindHealthData(helper,item);
    }

    protected void bindHealthData(BaseViewHolder helper, HealthData item) {
        helper.setText(R.id.text_healthData_typeName, item.templateName);
        RecyclerView listRecyclerView = helper.getView(R.id.recyclerView_followupList);
        // Groups with no templates show their name with an empty nested list.
        if (item.temlpateList == null || item.temlpateList.size() == 0) {
            // Setting a null adapter drops whatever follow-up list a recycled row showed before.
            listRecyclerView.setAdapter(null);
            return;
        }
        // A new layout manager and adapter are built on every bind, so a reused row never keeps
        // the previous group's items.
        LinearLayoutManager layoutManager = new LinearLayoutManager(helper.itemView.getContext(), LinearLayoutManager.VERTICAL, false);
        listRecyclerView.setLayoutManager(layoutManager);
        FollowupAdapter followupAdapter = new FollowupAdapter(helper.itemView.getContext(), item.temlpateList,patient.patientId);
        listRecyclerView.setAdapter(followupAdapter);
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }
}
