/*
 * Holds a patient's basic data together with a list of Record diagnosis entries. Most getters
 * return the stored value as it is. getDiagnoseDate and getOperationTime instead replace a null or
 * empty value with the placeholder 无, so callers always get non-null text for those two fields.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 *  Patient Info
 *  患者基本信息实体类
 */
public class PatientForm implements Serializable {
    private String birthDate;
    private String diagnoseDate;
    private String diseaseNames;
    /**
     * Returns the stored list itself, which is null until setFormList runs.
     */
    private List<Record> formList;
    private String gender;
    private String labelNames;
    private String name;
    private String operationTime;
    private int patientId;
    private String phase;

    public String getBirthDate() {
        return this.birthDate;
    }

    public String getDiagnoseDate() {
        // A stored null or "" reads back as 无. Any other value, even a single space, comes back
        // unchanged, because isEmpty does not trim.
        return this.diagnoseDate == null || this.diagnoseDate.isEmpty() ? "无" : this.diagnoseDate;
    }

    public String getDiseaseNames() {
        return this.diseaseNames;
    }

    public List<Record> getFormList() {
        return this.formList;
    }

    public String getGender() {
        return this.gender;
    }

    public String getLabelNames() {
        return this.labelNames;
    }

    public String getName() {
        return this.name;
    }

    public String getOperationTime() {
        // Follows the same rule as getDiagnoseDate. The setter still stores null or empty as
        // given, so the placeholder appears only when the value is read.
        return this.operationTime == null || this.operationTime.isEmpty() ? "无" : this.operationTime;
    }

    public int getPatientId() {
        return this.patientId;
    }

    public String getPhase() {
        return this.phase;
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

    public void setFormList(List<Record> formList) {
        this.formList = formList;
    }

    public void setGender(String gender) {
        this.gender = gender;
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
}
