package com.ralvilin.doctor.activity.consultation_info.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record with chainable setters; status is a String here. attachmentsJson holds the raw JSON text,
 * and attachments holds the list that setAttachmentsJson parses from it.
 */
public class ConsultationRecord {
    private String status;
    private int priority;
    private String id;
    private String content;
    private String summary;
    private String doctorName;
    private String remark;
    private String diagnosisName;
    private String category;
    private String notes;
    private String visitDate;
    private String attachmentsJson;
    private String reason;
    private boolean urgent;
    private String followUp;

    private String title;
    private List<ConsultationAttachment> attachments = new ArrayList<>();

    public ConsultationRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null keeps the current attachments. Otherwise the array is re-serialised and parsed again by
     * setAttachmentsJson, whose result is returned for chaining.
     */
    public ConsultationRecord setAttachments(JSONArray attachments) {
        if(attachments != null){
            return this.setAttachmentsJson(attachments.toString());
        }
        return this;
    }

    public ConsultationRecord setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }
    public ConsultationRecord setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public ConsultationRecord setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ConsultationRecord setStatus(String status) {
        this.status = status;
        return this;
    }

    /**
     * Null or "" returns without clearing, so the previous attachments and JSON text remain.
     */
    public ConsultationRecord setAttachmentsJson(String attachmentsJson) {
        if (attachmentsJson == null || attachmentsJson.length() == 0) {
            return this;
        }
        try {
            // The order matters: the list is cleared and the new text stored before parsing. A
            // failure therefore leaves attachmentsJson with all of the new text but the list with
            // only the entries before the failing one.
            attachments.clear();
            this.attachmentsJson = attachmentsJson;
            JSONArray attachmentArray = new JSONArray(attachmentsJson);
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject attachmentObject = attachmentArray.getJSONObject(i);
                ConsultationAttachment att = new ConsultationAttachment();
                // Each entry needs an integer "description". A missing key reads as "",
                // Integer.parseInt throws, and the loop ends with the exception swallowed.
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
     * Returns the internal list itself, not a copy.
     */
    public List<ConsultationAttachment> getAttachments() {
        return attachments;
    }

    public ConsultationRecord setId(String id) {
        this.id = id;
        return this;
    }

    public ConsultationRecord setFollowUp(String followUp) {
        this.followUp = followUp;
        return this;
    }

    public String getAttachmentsJson() {
        return attachmentsJson;
    }

    public ConsultationRecord setVisitDate(String visitDate) {
        this.visitDate = visitDate;
        return this;
    }

    public ConsultationRecord setUrgent(boolean urgent) {
        this.urgent = urgent;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public String getFollowUp() {
        return followUp;
    }

    public ConsultationRecord setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public ConsultationRecord setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public ConsultationRecord setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getNotes() {
        return notes;
    }

    public ConsultationRecord setDiagnosisName(String diagnosisName) {
        this.diagnosisName = diagnosisName;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public ConsultationRecord setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getDiagnosisName() {
        return diagnosisName;
    }

    public ConsultationRecord setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public String getStatus() {
        return status;
    }

    public String getRemark() {
        return remark;
    }

    public String getId() {
        return id;
    }
}
