/*
 * Holds one consultation record's advice, doctor and hospital details with chainable setters.
 * Attachment data enters through setAttachments or setAttachmentsJson, which parse the JSON into
 * ConsultationAttachment entries the same way ConsultationInfo does, including the int parse of
 * "description". Unlike ConsultationInfo, it has no way to write a local path back into the text,
 * and its getters return fields as stored with no replacement for null.
 */
package com.ralvilin.doctor.activity.consultation_info.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record with chainable setters. attachmentsJson holds the raw JSON text,
 * and attachments holds the list that setAttachmentsJson parses from it.
 */
public class ConsultationRecord {
    private String adviceHospitalId;
    private int priority;
    private String consultationId;
    private String advice;
    /**
     * Stored as text, with no parsing or default applied here.
     */
    private String creationTime;
    private String doctorName;
    private String adviceHospitalName;
    private String adviceDoctorPhone;
    private String adviceDoctorTitle;
    private String adviceDoctorIcon;
    private String adviceDoctorDepts;
    private String attachmentsJson;
    private String adviceDoctorId;
    private boolean hasTransferEvent;
    private String sign;

    /**
     * A separate string from consultationId; nothing here keeps the two in step.
     */
    private String consultationInfoId;
    /**
     * Starts empty and is refilled by each non-empty setAttachmentsJson call; getAttachments
     * returns this list itself, so a caller's changes show up here but not in attachmentsJson.
     */
    private List<ConsultationAttachment> attachments = new ArrayList<>();

    public ConsultationRecord setConsultationInfoId(String consultationInfoId) {
        this.consultationInfoId = consultationInfoId;
        return this;
    }

    public String getConsultationInfoId() {
        return consultationInfoId;
    }

    /**
     * Returns this either way; a null array leaves both attachment fields alone, while an empty
     * array becomes "[]" and clears the list.
     */
    public ConsultationRecord setAttachments(JSONArray attachments) {
        if(attachments != null){
            return this.setAttachmentsJson(attachments.toString());
        }
        return this;
    }

    public ConsultationRecord setAdvice(String advice) {
        this.advice = advice;
        return this;
    }

    public String getAdvice() {
        return advice;
    }
    public ConsultationRecord setCreationTime(String creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public ConsultationRecord setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ConsultationRecord setAdviceHospitalId(String adviceHospitalId) {
        this.adviceHospitalId = adviceHospitalId;
        return this;
    }

    public ConsultationRecord setAttachmentsJson(String attachmentsJson) {
        // Null or empty text leaves the list and attachmentsJson unchanged.
        if (attachmentsJson == null || attachmentsJson.length() == 0) {
            return this;
        }
        try {
            // Clearing and storing the text come before parsing, so on a failure the text is the
            // new one while the list keeps only entries parsed before it; with three entries and
            // no description in the third, two remain.
            attachments.clear();
            this.attachmentsJson = attachmentsJson;
            JSONArray attachmentArray = new JSONArray(attachmentsJson);
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject attachmentObject = attachmentArray.getJSONObject(i);
                ConsultationAttachment att = new ConsultationAttachment();
                // optString gives "" for a missing id, name, content or localPath; for
                // description, "" makes Integer.parseInt throw, ending the loop in the empty
                // catch.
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

    public List<ConsultationAttachment> getAttachments() {
        return attachments;
    }

    public ConsultationRecord setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public ConsultationRecord setSign(String sign) {
        this.sign = sign;
        return this;
    }

    public String getAttachmentsJson() {
        return attachmentsJson;
    }

    public ConsultationRecord setAdviceDoctorDepts(String adviceDoctorDepts) {
        this.adviceDoctorDepts = adviceDoctorDepts;
        return this;
    }

    public ConsultationRecord setHasTransferEvent(boolean hasTransferEvent) {
        this.hasTransferEvent = hasTransferEvent;
        return this;
    }

    public boolean isHasTransferEvent() {
        return hasTransferEvent;
    }

    public String getSign() {
        return sign;
    }

    public ConsultationRecord setAdviceDoctorIcon(String adviceDoctorIcon) {
        this.adviceDoctorIcon = adviceDoctorIcon;
        return this;
    }

    public ConsultationRecord setAdviceDoctorId(String adviceDoctorId) {
        this.adviceDoctorId = adviceDoctorId;
        return this;
    }

    public String getAdviceDoctorDepts() {
        return adviceDoctorDepts;
    }

    public ConsultationRecord setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getAdviceDoctorIcon() {
        return adviceDoctorIcon;
    }

    public ConsultationRecord setAdviceDoctorPhone(String adviceDoctorPhone) {
        this.adviceDoctorPhone = adviceDoctorPhone;
        return this;
    }

    public String getAdviceDoctorId() {
        return adviceDoctorId;
    }

    public ConsultationRecord setAdviceDoctorTitle(String adviceDoctorTitle) {
        this.adviceDoctorTitle = adviceDoctorTitle;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getAdviceDoctorPhone() {
        return adviceDoctorPhone;
    }

    public ConsultationRecord setAdviceHospitalName(String adviceHospitalName) {
        this.adviceHospitalName = adviceHospitalName;
        return this;
    }

    public String getAdviceDoctorTitle() {
        return adviceDoctorTitle;
    }

    public String getAdviceHospitalId() {
        return adviceHospitalId;
    }

    public String getAdviceHospitalName() {
        return adviceHospitalName;
    }

    public String getConsultationId() {
        return consultationId;
    }
}
