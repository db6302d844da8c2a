package com.ralvilin.doctor.activity.add_consultation.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters return this so fields can be chained. Getters return stored values, except where noted
 * below.
 */
public class ConsultationRecord {
    private String consultationId;
    private String patientPhone;
    private String patientName;
    private String createTime;
    private String visitType;
    private String title;

    private String remark;
    private String content;
    private String hospitalId;
    private String doctorId;
    private String doctorName;
    private String diagnosis;

    /**
     * count is stored on its own; nothing here keeps it equal to the size of items.
     */
    private int count;
    private List<CaseAttachment> items;


    public ConsultationRecord setCount(int count) {
        this.count = count;
        return this;
    }

    public ConsultationRecord setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public ConsultationRecord setItems(List<CaseAttachment> items) {
        this.items = items;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
    }

    public ConsultationRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }


    public ConsultationRecord setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    public ConsultationRecord setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
        return this;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public ConsultationRecord setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    /**
     * Creates and keeps an empty list on first read, so this never returns null and callers can
     * add to the result. A list given to setItems is returned as the same object.
     */
    public List<CaseAttachment> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public ConsultationRecord setPatientName(String patientName) {
        this.patientName = patientName;
        return this;
    }

    public String getCreateTime() {
        return createTime;
    }

    public ConsultationRecord setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getPatientName() {
        // A null or empty name is replaced by the placeholder and stored. Later reads then return
        // the placeholder, and the blank value is gone.
        if (patientName == null || patientName.length() == 0) {
            patientName = "患者";
        }
        return patientName;
    }

    public ConsultationRecord setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public ConsultationRecord setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public ConsultationRecord setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public ConsultationRecord setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public ConsultationRecord setVisitType(String visitType) {
        this.visitType = visitType;
        return this;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public int getCount() {
        return count;
    }

    public String getVisitType() {
        return visitType;
    }

}
