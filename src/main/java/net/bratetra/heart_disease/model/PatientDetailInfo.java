/*
 * Holds a patient summary for a detail view: name, gender, birth date, phase, disease names,
 * height and weight. It also holds lists of follow-up categories and issues. No field has a
 * default, so both lists and all strings are null, and the numbers are 0, until their setters run.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 * patient Detail Info
 * 患者详细信息实体类
 */
public class PatientDetailInfo implements Serializable {
    private String birthDate;
    /**
     * The getter returns this stored list itself, so changes a caller makes show in this object.
     */
    private List<FollowUpCategory> categorys;
    private String diseaseNames;
    private String gender;
    private float height;
    /**
     * The issues list has no link to the categories list, and the two are set separately.
     */
    private List<Issue> issues;
    private String name;
    /**
     * Defaults to 0, so an id that was never set reads the same as an id of 0.
     */
    private int patientId;
    private String phase;
    private float weight;

    public String getBirthDate() {
        return this.birthDate;
    }

    public List<FollowUpCategory> getCategorys() {
        return this.categorys;
    }

    public String getDiseaseNames() {
        return this.diseaseNames;
    }

    public String getGender() {
        return this.gender;
    }

    public float getHeight() {
        return this.height;
    }

    public List<Issue> getIssues() {
        return this.issues;
    }

    public String getName() {
        return this.name;
    }

    public int getPatientId() {
        return this.patientId;
    }

    public String getPhase() {
        return this.phase;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setCategorys(List<FollowUpCategory> categorys) {
        this.categorys = categorys;
    }

    public void setDiseaseNames(String diseaseNames) {
        this.diseaseNames = diseaseNames;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setIssues(List<Issue> issues) {
        this.issues = issues;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
