/*
 * Pairs a list of Patient records with one CommPatient as serializable public fields, with no
 * behaviour.
 */
package com.ralvilin.doctor.activity.digital_ward.bean;

import java.io.Serializable;
import java.util.List;

public class PatientWrapper implements Serializable {
    public List<Patient> patients;
    public CommPatient commpatients;
}
