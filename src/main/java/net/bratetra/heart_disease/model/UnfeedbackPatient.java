/*
 * Holds the few fields shown for a patient who has not given feedback: id, name, phase, disease
 * names and operation time. The accessors are plain; strings start null and patientId starts at 0.
 */
package net.bratetra.heart_disease.model;

/**
 * Unfeedback Patient
 *未反馈患者信息实体类
 */
public class UnfeedbackPatient {
    private String diseaseNames;
    private String name;
    private String operationTime;
    private int patientId;
    private String phase;

    public String getDiseaseNames() {
        return this.diseaseNames;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Unlike PatientForm.getOperationTime, this getter returns a null or empty value as stored,
     * with no placeholder.
     */
    public String getOperationTime() {
        return this.operationTime;
    }

    public int getPatientId() {
        return this.patientId;
    }

    public String getPhase() {
        return this.phase;
    }

    public void setDiseaseNames(String diseaseNames) {
        this.diseaseNames = diseaseNames;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOperationTime(String operationTime) {
        this.operationTime = operationTime;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }
}
