/*
 * Holds one consultation's advice details and its attachments in two linked forms: the raw JSON
 * text in attachmentsJson and the parsed list in attachments. setAttachmentsJson, also reached
 * through setAttachments, rebuilds the list from the text, while updateLocalPath writes a local
 * path back into the text only. replaceAttachments combines them, loading a new server array and
 * carrying local paths over by id. Several getters replace missing values, and getAdviceTime,
 * getHandleTime and getRejectReason store the replacement back into the field.
 */
package com.ralvilin.doctor.activity.consultation_info.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultationInfo{

    private int id;
    private String sign;
    private String adviceContent;
    private String adviceDoctorId;
    private String adviceDoctorIcon;
    private String adviceDoctorName;
    private String adviceDoctorPhone;
    private String adviceDoctorTitle;
    private String adviceHospitalId;
    private String adviceHospitalName;
    private String adviceDoctorDepts;
    private String adviceTime;
    private String patientInfo;
    private boolean hasTransferEvent;
    private String rejectReason;
    private String handleTime;
    /**
     * Source text for the attachments, kept as serialized JSON so local paths written by
     * updateLocalPath can be stored with each entry.
     */
    private String attachmentsJson;
    private String consultationId;
    /**
     * Starts empty, and is cleared and refilled on each non-empty setAttachmentsJson call;
     * getAttachments hands out this same list.
     */
    private List<ConsultationAttachment> attachments = new ArrayList<>();

    public ConsultationInfo setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    /**
     * Finds the entries in attachmentsJson whose id matches the given attachment, sets their
     * localPath key, then reserializes the whole array. The ConsultationAttachment objects built
     * in the loop are discarded, so the attachments list is not touched; replaceAttachments sets
     * the list entry itself before calling this.
     */
    public void updateLocalPath(ConsultationAttachment consultationAttachment) {
        try {
            JSONArray attachmentArray = new JSONArray(attachmentsJson);
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject attachmentObject = attachmentArray.getJSONObject(i);
                ConsultationAttachment att = new ConsultationAttachment();
                // Integer.parseInt on a missing or non-numeric description throws, which ends the
                // loop in the empty catch before attachmentsJson is reassigned.
                att.setId(attachmentObject.optString("id"))
                        .setName(attachmentObject.optString("name"))
                        .setType(Integer.parseInt(attachmentObject.optString("description")))
                        .setContent(attachmentObject.optString("content"));

                // The loop does not break, so every entry with a matching id is updated, not just
                // the first.
                if(att.getId().equals(consultationAttachment.getId())){
                    att.setLocalPath(consultationAttachment.getLocalPath());
                    attachmentObject.put("localPath", consultationAttachment.getLocalPath());
                }
            }
            // Reached only if every entry parsed; after any exception attachmentsJson keeps its
            // old text.
            this.attachmentsJson = attachmentArray.toString();
        } catch (Exception e) {
        }
    }

    public String getConsultationId() {
        return consultationId;
    }

    /**
     * A null array changes nothing; an empty array becomes "[]", which clears the list.
     */
    public void setAttachments(JSONArray attachments) {
        if(attachments != null){
            this.setAttachmentsJson(attachments.toString());
        }
    }

    /**
     * The server's list replaces the attachments (through setAttachments, so a null array keeps
     * them), and each entry whose id was already held takes over that entry's local path, so files
     * already downloaded are not fetched again.
     */
    public void replaceAttachments(JSONArray attachments) {
        // Copied first because setAttachmentsJson clears this.attachments in place; the copy keeps
        // the old entries and their local paths.
        List<ConsultationAttachment> cached = new ArrayList<>(this.attachments);
        setAttachments(attachments);
        for (ConsultationAttachment old : cached) {
            for (ConsultationAttachment an : this.attachments) {
                // Ids come from optString, so they are not null. Example: old ids a and b with
                // paths, new ids b and c: only b gets its path back, and a is dropped.
                if (old.getId().equals(an.getId())) {
                    an.setLocalPath(old.getLocalPath());
                    // Also writes the path into attachmentsJson, so reparsing the text later gives
                    // the same path as the list.
                    updateLocalPath(an);
                    break;
                }
            }
        }
    }

    public ConsultationInfo setAdviceContent(String adviceContent) {
        this.adviceContent = adviceContent;
        return this;
    }

    public ConsultationInfo setSign(String sign) {
        this.sign = sign;
        return this;
    }

    public String getSign() {
        return sign;
    }

    public ConsultationInfo setAdviceDoctorId(String adviceDoctorId) {
        this.adviceDoctorId = adviceDoctorId;
        return this;
    }

    public String getAdviceContent() {
        return adviceContent;
    }

    public ConsultationInfo setAdviceDoctorIcon(String adviceDoctorIcon) {
        this.adviceDoctorIcon = adviceDoctorIcon;
        return this;
    }

    public String getAdviceDoctorId() {
        return adviceDoctorId;
    }

    public ConsultationInfo setAdviceDoctorName(String adviceDoctorName) {
        this.adviceDoctorName = adviceDoctorName;
        return this;
    }

    public String getAdviceDoctorIcon() {
        return adviceDoctorIcon;
    }

    public ConsultationInfo setAdviceDoctorPhone(String adviceDoctorPhone) {
        this.adviceDoctorPhone = adviceDoctorPhone;
        return this;
    }

    public String getAdviceDoctorName() {
        return adviceDoctorName;
    }

    public ConsultationInfo setAdviceDoctorTitle(String adviceDoctorTitle) {
        this.adviceDoctorTitle = adviceDoctorTitle;
        return this;
    }

    public String getAdviceDoctorPhone() {
        return adviceDoctorPhone;
    }

    public ConsultationInfo setAdviceHospitalId(String adviceHospitalId) {
        this.adviceHospitalId = adviceHospitalId;
        return this;
    }

    public String getAdviceDoctorTitle() {
        return adviceDoctorTitle;
    }

    public ConsultationInfo setAdviceHospitalName(String adviceHospitalName) {
        this.adviceHospitalName = adviceHospitalName;
        return this;
    }

    public String getAdviceHospitalId() {
        return adviceHospitalId;
    }

    public ConsultationInfo setAdviceDoctorDepts(String adviceDoctorDepts) {
        this.adviceDoctorDepts = adviceDoctorDepts;
        return this;
    }

    public String getAdviceHospitalName() {
        return adviceHospitalName;
    }

    public ConsultationInfo setAdviceTime(String adviceTime) {
        this.adviceTime = adviceTime;
        return this;
    }

    public String getAdviceDoctorDepts() {
        // Null or empty is returned as "" without changing the field.
        if (this.adviceDoctorDepts == null || this.adviceDoctorDepts.length() == 0)
            return "";
        return adviceDoctorDepts;
    }

    public ConsultationInfo setPatientInfo(String patientInfo) {
        // Null, the text "null" and an empty string are all stored as "".
        if(patientInfo == null || "null".equals(patientInfo) || patientInfo.length() <= 0){
            this.patientInfo = "";
        }else{
            this.patientInfo = patientInfo;
        }
        return this;
    }

    public String getAdviceTime() {
        // Replaces null, the text "null" or "" with "0" and keeps it in the field, so calling this
        // getter changes the object.
        if
                (this.adviceTime == null || "null".equals(adviceTime) || this.adviceTime.length() == 0)
            this.adviceTime = "0";
        return adviceTime;
    }

    public ConsultationInfo setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
        return this;
    }
    public String getPatientInfo() {
        return patientInfo;
    }

    public ConsultationInfo setHandleTime(String handleTime) {
        this.handleTime = handleTime;
        return this;
    }

    public String getRejectReason() {
        // Null or empty is stored as "" before it is returned.
        if (this.rejectReason == null || this.rejectReason.length() == 0)
            this.rejectReason = "";
        return rejectReason;
    }

    public ConsultationInfo setAttachmentsJson(String attachmentsJson) {
        // Null or empty input is ignored: the old list and text stay as they were.
        if (attachmentsJson == null || attachmentsJson.length() == 0) {
            return this;
        }
        try {
            // The list is cleared and the new text kept before parsing, so a failure partway
            // leaves the new text with only the entries parsed so far; for example, if the second
            // entry's description is "x", the list holds just the first.
            attachments.clear();
            this.attachmentsJson = attachmentsJson;
            JSONArray attachmentArray = new JSONArray(attachmentsJson);
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject attachmentObject = attachmentArray.getJSONObject(i);
                ConsultationAttachment att = new ConsultationAttachment();
                // A missing localPath key gives "" rather than null, so parsed entries never carry
                // a null path.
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
     * Null or "" becomes a stored "0". Unlike getAdviceTime, the text "null" is returned as it is.
     */
    public String getHandleTime() {
        if
                (this.handleTime == null || this.handleTime.length() == 0)
            this.handleTime = "0";
        return handleTime;
    }

    public ConsultationInfo setHasTransferEvent(boolean hasTransferEvent) {
        this.hasTransferEvent = hasTransferEvent;
        return this;
    }
    public List<ConsultationAttachment> getAttachments() {
        return attachments;
    }

    public String getAttachmentsJson() {
        return attachmentsJson;
    }

    public boolean isHasTransferEvent() {
        return hasTransferEvent;
    }

    /** The id is the local row id. */
    public ConsultationInfo setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }
}
