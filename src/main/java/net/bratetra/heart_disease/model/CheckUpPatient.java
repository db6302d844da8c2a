/*
 * Serializable patient record for a check-up, holding identity, diagnosis, operation and finish
 * details together with a reply id. Every date and time field is kept as a String exactly as
 * supplied, with no parsing or format check in this class. Being Serializable, an instance can be
 * put into an Android Intent extra or a Bundle.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

public class CheckUpPatient implements Serializable {
    private String birthDate;
    private String diagnoseDate;
    private String diseaseNames;
    private String finishTime;
    private String gender;
    private String name;
    private String operationTime;
    /**
     * patientId and replyId are the only numeric fields; both default to 0 when the source
     * supplies no value.
     */
    private int patientId;
    private String phase;
    private int replyId;

    public String getBirthDate() {
        return birthDate;
    }

    public String getDiagnoseDate() {
        return diagnoseDate;
    }

    public String getDiseaseNames() {
        return diseaseNames;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getGender() {
        return gender;
    }

    public String getName() {
        return name;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public int getPatientId() {
        return patientId;
    }

    public String getPhase() {
        return phase;
    }

    public int getReplyId() {
        return replyId;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setDiagnoseDate(String diagnoseDate) {
        this.diagnoseDate = diagnoseDate;
    }

    public void setDiseaseNames(String diseaseNames) {
        this.diseaseNames = diseaseNames;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public void setReplyId(int replyId) {
        this.replyId = replyId;
    }
}
