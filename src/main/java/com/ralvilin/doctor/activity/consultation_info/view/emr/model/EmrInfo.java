package com.ralvilin.doctor.activity.consultation_info.view.emr.model;

/**
 * Plain holder for one record entry. Every setter returns this, so fields can be set in one
 * chained expression. Unset strings read back as null and type as 0.
 */
public class EmrInfo {

    private String consultationId;

    private String patientId;

    private String emrId;

    private int type;

    private String json;

    public EmrInfo setType(int type) {
        this.type = type;
        return this;
    }

    public EmrInfo setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
    }

    public EmrInfo setPatientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public String getPatientId() {
        return patientId;
    }

    public EmrInfo setEmrId(String emrId) {
        this.emrId = emrId;
        return this;
    }

    public String getEmrId() {
        return emrId;
    }

    public int getType() {
        return type;
    }

    public EmrInfo setJson(String json) {
        this.json = json;
        return this;
    }

    public String getJson() {
        return json;
    }

}
