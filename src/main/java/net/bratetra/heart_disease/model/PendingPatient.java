/*
 * Holds one row of a pending-patient list: identity, birth date, phase, disease names, diagnosis,
 * operation and finish times, label ids and names, and a reply id. Only getGender changes its
 * value on the way out; every other getter returns what its setter stored.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Pending Patient
 * 待处理患者列表实体类
 */
public class PendingPatient implements Serializable {
    /**
     * All string fields start null; unlike Patient, none has an empty-string default.
     */
    private String birthDate;
    private String diagnoseDate;
    private String diseaseNames;
    private String finishTime;
    private String gender;
    /**
     * Label ids and label names are kept as two separate strings, and nothing here keeps them in
     * step.
     */
    private String labelIds;
    private String labelNames;
    private String name;
    private String operationTime;
    private int patientId;
    private String phase;
    /**
     * Defaults to 0 until setReplyId is called.
     */
    private int replyId;

    public String getBirthDate() {
        return this.birthDate;
    }

    public String getDiagnoseDate() {
        return this.diagnoseDate;
    }

    public String getDiseaseNames() {
        return this.diseaseNames;
    }

    public String getFinishTime() {
        return this.finishTime;
    }

    // "1" or missing means male, any other code female
    public String getGender() {
        // For example, setGender("2") and setGender("") both read back as 女. Because equals does
        // not ignore case or spaces, " 1" also gives 女. The raw code stays stored as given, and no
        // getter returns it.
        return this.gender == null ? "男" : this.gender.equals("1") ? "男" : "女";
    }

    public String getLabelIds() {
        return this.labelIds;
    }

    public String getLabelNames() {
        return this.labelNames;
    }

    public String getName() {
        return this.name;
    }

    public String getOperationTime() {
        return this.operationTime;
    }

    public int getPatientId() {
        return this.patientId;
    }

    public String getPhase() {
        return this.phase;
    }

    public int getReplyId() {
        return this.replyId;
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

    public void setLabelIds(String labelIds) {
        this.labelIds = labelIds;
    }

    public void setLabelNames(String labelNames) {
        this.labelNames = labelNames;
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
