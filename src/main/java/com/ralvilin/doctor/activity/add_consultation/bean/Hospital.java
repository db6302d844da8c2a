/*
 * Pairs a hospital's base info with its top-level department wrappers.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

import java.util.List;

public class Hospital {
    public HospitalBaseInfo hospital;
    public List<DepartmentWrapper> depts;
}
