/*
 * Pairs a doctor with a selected flag and a position; all three are public fields that callers may
 * read or change directly.
 */
package com.ralvilin.doctor.activity.consultation_info.bean;

import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;

public class DoctorSelection {
    public boolean selected;
    public int position;
    public DoctorInfoBean doctor;

    public DoctorSelection(boolean selected, int position, DoctorInfoBean doctor) {
        this.selected = selected;
        this.position = position;
        this.doctor = doctor;
    }
}
