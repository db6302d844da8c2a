/*
 * Collects one consultation request: the invited hospital, department and doctor ids, the
 * patient's name, age, sex and phone, purpose, time, save id, status, an upload progress number
 * and the list of case attachments. Each setter returns this object for chaining. Two getters
 * change state when read: getItems creates and keeps an empty list when none is set, and
 * getPatientName writes a placeholder name into the field when it is null or empty. The patient's
 * age is kept as a string.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

import java.util.ArrayList;
import java.util.List;

public class ConsultationRecord {
    private String consultationId;
    private String inviteHospitalId;
    private String patientName;
    private String patientAge;
    private String time;
    private String inviteDeptId;

    private String patientPhone;
    private String inviteDoctorId;
    private String purpose;
    private String patientSex;
    private String saveId;
    private String status;

    /**
     * An int that is 0 until setUploadProgress runs; no range is checked here.
     */
    private int uploadProgress;
    private List<CaseAttachment> items;


    public ConsultationRecord setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
        return this;
    }

    public ConsultationRecord setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getItems; passing
     * null makes the next getItems call create a fresh empty list.
     */
    public ConsultationRecord setItems(List<CaseAttachment> items) {
        this.items = items;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
    }

    public ConsultationRecord setInviteDeptId(String inviteDeptId) {
        this.inviteDeptId = inviteDeptId;
        return this;
    }

    public String getInviteDeptId() {
        return inviteDeptId;
    }


    public ConsultationRecord setInviteDoctorId(String inviteDoctorId) {
        this.inviteDoctorId = inviteDoctorId;
        return this;
    }

    public String getInviteDoctorId() {
        return inviteDoctorId;
    }

    public ConsultationRecord setInviteHospitalId(String inviteHospitalId) {
        this.inviteHospitalId = inviteHospitalId;
        return this;
    }

    public String getInviteHospitalId() {
        return inviteHospitalId;
    }

    public ConsultationRecord setPatientAge(String patientAge) {
        this.patientAge = patientAge;
        return this;
    }

    public List<CaseAttachment> getItems() {
        // Because of this lazy creation the returned list is never null, and additions made
        // through it stay in this record.
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public ConsultationRecord setPatientName(String patientName) {
        this.patientName = patientName;
        return this;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public ConsultationRecord setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
        return this;
    }

    public String getPatientName() {
        // Example: after setPatientName(""), the first getPatientName call stores and returns 患者,
        // and later calls return it too without any setter being called.
        if (patientName == null || patientName.length() == 0) {
            patientName = "患者";
        }
        return patientName;
    }

    public ConsultationRecord setPatientSex(String patientSex) {
        this.patientSex = patientSex;
        return this;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public ConsultationRecord setPurpose(String purpose) {
        this.purpose = purpose;
        return this;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public ConsultationRecord setSaveId(String saveId) {
        this.saveId = saveId;
        return this;
    }

    public String getPurpose() {
        return purpose;
    }

    public ConsultationRecord setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getSaveId() {
        return saveId;
    }

    public ConsultationRecord setTime(String time) {
        this.time = time;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public String getTime() {
        return time;
    }

}
