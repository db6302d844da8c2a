/*
 * Plain data holder for one record entry of a patient: public fields for identifiers, status
 * codes, dates, hospital and department details and diagnosis text. It has no logic, and its
 * attached files are kept as Media objects.
 */
package com.ralvilin.doctor.activity.medical_book.medical_record.model;

import java.util.List;

/**
 * MedicalRecord entity
 */
public class MedicalRecord {

    public String id;
    public int type;
    public String remark;
    public String desc;
    public int emrResultStatus;
    public int inspectionStatus;
    public int pacsStatus;
    public int emrAllResultStatus;
    public String inspectDate;
    public String createDate;
    public String modifyDate;
    public int status;
    public long patientId;
    public int adviceStatus;
    public long hospitalInfoId;
    public String deptId;
    public int hospitalId;
    public String hospitalName;
    public String deptName;
    public int inHospitaOrders;
    public String inHospitalNo;
    public String diagnosis;

    /**
     * Nothing here sets this list, so it stays null unless a caller fills it.
     */
    public List<Media> enclosureMedias;

}
