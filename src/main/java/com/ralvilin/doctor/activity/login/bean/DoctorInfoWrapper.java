/*
 * Holds the doctor record with organization fields and an IM token; CommonWebViewActivity
 * serializes it to JSON.
 */
package com.ralvilin.doctor.activity.login.bean;

import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;

public class DoctorInfoWrapper {

    public String doctorOrganizationNo;
    public String organizationUrl;
    public String imToken;
    public DoctorInfoBean doctor;
}
