package com.ralvilin.doctor.activity.consultation_info.view.dicom.model;

/**
 * Holds a consultation id, a patient id and the cached DICOM JSON. Each setter returns this, so
 * calls chain, as in new UrlFormat().setConsultationId(a).setPatientId(b).
 */
public class UrlFormat {
    private String consultationId;
    private String patientId;
    private String json;

    public UrlFormat setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
    }

    public UrlFormat setPatientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public String getPatientId() {
        return patientId;
    }

    public UrlFormat setJson(String json) {
        this.json = json;
        return this;
    }

    public String getJson() {
        return json;
    }
}
