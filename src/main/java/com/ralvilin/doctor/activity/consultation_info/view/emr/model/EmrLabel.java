package com.ralvilin.doctor.activity.consultation_info.view.emr.model;

/**
 * Consultation id, patient id and cached JSON. Setters return this for chaining, and any field left unset reads
 * back as null.
 */
public class EmrLabel {

    private String consultationId;

    private String patientId;

    private String json;

    public EmrLabel setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
    }

    public EmrLabel setPatientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public String getPatientId() {
        return patientId;
    }

    public EmrLabel setJson(String json) {
        this.json = json;
        return this;
    }

    public String getJson() {
        return json;
    }

}
