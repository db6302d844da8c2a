/*
 * Serializable check-up detail that joins a patient's identity fields with a list of Category
 * entries, and each entry in turn holds its Defects. Because Category and Defects are also
 * Serializable, the whole tree can be serialized when the list's own type allows it.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

public class CheckupDetail implements Serializable {
    private String birthDate;
    private String diseaseNames;
    private String gender;
    private String name;
    private int patientId;
    private String phase;
    /**
     * Stored and returned by reference, and null until setCategoryList runs.
     */
    private List<Category> categoryList;

    public String getBirthDate() {
        return birthDate;
    }

    public List<Category> getCategoryList() {
        return categoryList;
    }

    public String getDiseaseNames() {
        return diseaseNames;
    }

    public String getGender() {
        return gender;
    }

    public String getName() {
        return name;
    }

    public int getPatientId() {
        return patientId;
    }

    public String getPhase() {
        return phase;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    public void setDiseaseNames(String diseaseNames) {
        this.diseaseNames = diseaseNames;
    }

    public void setGender(String gender) {
        this.gender = gender;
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
}
