package com.ralvilin.doctor.activity.digital_ward.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The common-ward block of the in-ward patient list: the patients of the shared (common) beds,
 * under the ward's name and with its count.
 */
public class CommPatient implements Serializable {
    public String name;
    public int count;
    public List<Patient> patients;
}
