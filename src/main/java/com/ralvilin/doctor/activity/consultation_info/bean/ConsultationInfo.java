package com.ralvilin.doctor.activity.consultation_info.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consultation data with chainable setters. attachmentsJson holds the raw JSON array text and
 * attachments holds the list parsed from it. setAttachmentsJson is the only path here that fills
 * the list.
 */
public class ConsultationInfo{

    private int status;
    private String createTime;
    private String doctorId;
    private String patientId;
    private String hospital;
    private String department;
    private String diagnosis;
    private String remark;
    private String symptoms;
    private String advice;
    private String medicalRecord;
    private String fee;
    private String note;
    private boolean enabled;
    private String prescription;
    private String count;
    private String attachmentsJson;
    private String title;
    private List<ConsultationAttachment> attachments = new ArrayList<>();

    public ConsultationInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Writes the given attachment's localPath into every JSON entry with the same id, then stores
     * the re-serialised array in attachmentsJson. Only attachmentsJson changes; the attachments
     * list keeps its current entries.
     */
    public void updateLocalPath(ConsultationAttachment consultationAttachment) {
        try {
            JSONArray attachmentArray = new JSONArray(attachmentsJson);
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject attachmentObject = attachmentArray.getJSONObject(i);
                ConsultationAttachment att = new ConsultationAttachment();
                // Every entry needs an integer "description". optString gives "" for a missing key
                // and Integer.parseInt("") throws, which abandons the whole update.
                att.setId(attachmentObject.optString("id"))
                        .setName(attachmentObject.optString("name"))
                        .setType(Integer.parseInt(attachmentObject.optString("description")))
                        .setContent(attachmentObject.optString("content"));

                if(att.getId().equals(consultationAttachment.getId())){
                    att.setLocalPath(consultationAttachment.getLocalPath());
                    attachmentObject.put("localPath", consultationAttachment.getLocalPath());
                }
            }
            // Reached only if every entry parsed. The put above changed attachmentArray in place,
            // so this stores the new localPath; any exception leaves attachmentsJson as it was.
            this.attachmentsJson = attachmentArray.toString();
        } catch (Exception e) {
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null array is ignored and the current attachments are kept. Otherwise the array goes
     * through its text form into setAttachmentsJson.
     */
    public void setAttachments(JSONArray attachments) {
        if(attachments != null){
            this.setAttachmentsJson(attachments.toString());
        }
    }

    /**
     * Builds a fresh list and leaves this object's fields alone. Null or empty input gives an
     * empty list. Each "description" must parse as an integer: "2" gives type 2, but a missing key
     * gives "" and throws. The first failure stops parsing, and only the entries before it are
     * returned.
     */
    public List<ConsultationAttachment> parseAttachments(JSONArray attachmentArray) {
        if (attachmentArray == null || attachmentArray.length() == 0) {
            return new ArrayList<>();
        }
        List<ConsultationAttachment> attachments = new ArrayList<>();
        try {
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject attachmentObject = attachmentArray.getJSONObject(i);
                ConsultationAttachment att = new ConsultationAttachment();
                att.setId(attachmentObject.optString("id"))
                        .setName(attachmentObject.optString("name"))
                        .setType(Integer.parseInt(attachmentObject.optString("description")))
                        .setContent(attachmentObject.optString("content"))
                        .setLocalPath(attachmentObject.optString("localPath"));
                attachments.add(att);
            }
        } catch (Exception e) {
        }
        return attachments;
    }

    public ConsultationInfo setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public ConsultationInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    public ConsultationInfo setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public ConsultationInfo setPatientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public ConsultationInfo setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public String getPatientId() {
        return patientId;
    }

    public ConsultationInfo setDepartment(String department) {
        this.department = department;
        return this;
    }

    public String getHospital() {
        return hospital;
    }

    public ConsultationInfo setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
        return this;
    }

    public String getDepartment() {
        return department;
    }

    public ConsultationInfo setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public ConsultationInfo setSymptoms(String symptoms) {
        this.symptoms = symptoms;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public ConsultationInfo setAdvice(String advice) {
        this.advice = advice;
        return this;
    }

    public String getSymptoms() {
        return symptoms;
    }

    public ConsultationInfo setMedicalRecord(String medicalRecord) {
        this.medicalRecord = medicalRecord;
        return this;
    }

    public String getAdvice() {
        return advice;
    }

    public ConsultationInfo setFee(String fee) {
        this.fee = fee;
        return this;
    }

    /**
     * Returns "" for null or empty without changing the field.
     */
    public String getMedicalRecord() {
        if (this.medicalRecord == null || this.medicalRecord.length() == 0)
            return "";
        return medicalRecord;
    }

    /**
     * The literal text "null" counts as missing, like null and "", and is stored as "".
     */
    public ConsultationInfo setNote(String note) {
        if(note == null || "null".equals(note) || note.length() <= 0){
            this.note = "";
        }else{
            this.note = note;
        }
        return this;
    }

    /**
     * Null, the text "null" or "" is replaced by "0" and stored, so this getter changes the field.
     */
    public String getFee() {
        if
                (this.fee == null || "null".equals(fee) || this.fee.length() == 0)
            this.fee = "0";
        return fee;
    }

    public ConsultationInfo setPrescription(String prescription) {
        this.prescription = prescription;
        return this;
    }
    public String getNote() {
        return note;
    }

    public ConsultationInfo setCount(String count) {
        this.count = count;
        return this;
    }

    /**
     * Replaces null with "" in the field; an empty value is returned unchanged.
     */
    public String getPrescription() {
        if (this.prescription == null || this.prescription.length() == 0)
            this.prescription = "";
        return prescription;
    }

    /**
     * Null or "" returns early and keeps both the previous JSON text and the previous list.
     */
    public ConsultationInfo setAttachmentsJson(String attachmentsJson) {
        if (attachmentsJson == null || attachmentsJson.length() == 0) {
            return this;
        }
        try {
            // The list is cleared so old entries never mix with new ones. The new text is stored
            // before parsing. If an entry fails, for example on a non-integer "description",
            // attachmentsJson holds all of the new text but the list holds only the entries before
            // the failing one.
            attachments.clear();
            this.attachmentsJson = attachmentsJson;
            JSONArray attachmentArray = new JSONArray(attachmentsJson);
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject attachmentObject = attachmentArray.getJSONObject(i);
                ConsultationAttachment att = new ConsultationAttachment();
                att.setId(attachmentObject.optString("id"))
                        .setName(attachmentObject.optString("name"))
                        .setType(Integer.parseInt(attachmentObject.optString("description")))
                        .setContent(attachmentObject.optString("content"))
                        .setLocalPath(attachmentObject.optString("localPath"));
                attachments.add(att);
            }
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * Null or "" becomes a stored "0". Unlike getFee, the text "null" is returned as it is.
     */
    public String getCount() {
        if
                (this.count == null || this.count.length() == 0)
            this.count = "0";
        return count;
    }

    public ConsultationInfo setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
    /**
     * Returns the internal list itself, so changes made by a caller show up in this object.
     */
    public List<ConsultationAttachment> getAttachments() {
        return attachments;
    }

    public String getAttachmentsJson() {
        return attachmentsJson;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The id is the local row id, kept in status. */
    public ConsultationInfo setId(int id) {
        this.status = id;
        return this;
    }

    public int getId() {
        return status;
    }
}
