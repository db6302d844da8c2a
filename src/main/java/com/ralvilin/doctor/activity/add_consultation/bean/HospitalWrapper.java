/*
 * Holds one Hospital together with a contactData flag, nothing else.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

public class HospitalWrapper {
    public boolean contactData;
    public Hospital hospital;
}
