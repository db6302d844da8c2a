/*
 * Reuses the step-one consultation adapter, passing false to its constructor and then setting the
 * inherited check field to false.
 */
package com.ralvilin.doctor.activity.main.adapter;

import android.content.Context;

import com.ralvilin.doctor.activity.add_consultation.adapter.AddConsultationStepOneAdapter;

public class DoctorSelectAdapter extends AddConsultationStepOneAdapter {

    public DoctorSelectAdapter(Context context) {
        super(context,false);
        check = false;
    }

}
