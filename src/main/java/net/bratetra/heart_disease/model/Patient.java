/*
 * Holds one patient's list entry: name, gender, age, body size, disease, scheme, attachment, and
 * several dates and statuses, all kept as strings. It also holds an int id and a list of disease
 * ids. Getters and setters store and return values as given, with no parsing or checks.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 *Patient
 *患者实体类
 */
public class Patient implements Serializable {
    /**
     * Every String field below starts as the empty string, not null, so a new Patient can be shown
     * or concatenated before any setter runs. A setter passed null takes that default away.
     */
    private String actionDate = "";
    private String age = "";
    private String attachment = "";
    /**
     * Unlike the strings, this list has no default and stays null until setDiseaseIds is called.
     */
    private List<Integer> diseaseIds;
    private String diseaseType = "";
    private String gender = "";
    /**
     * Height, weight and age are text, so any unit or number format is left to the code that fills
     * and reads them.
     */
    private String height = "";
    /**
     * Defaults to 0 when never set.
     */
    private int id;
    private String name = "";
    private String operationTime = "";
    private String returnDate = "";
    private String returnStatus = "";
    private String scheme = "";
    private String weight = "";

    public String getActionDate() {
        return this.actionDate;
    }

    public String getAge() {
        return this.age;
    }

    public String getAttachment() {
        return this.attachment;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show in this object.
     */
    public List<Integer> getDiseaseIds() {
        return this.diseaseIds;
    }

    public String getDiseaseType() {
        return this.diseaseType;
    }

    public String getGender() {
        return this.gender;
    }

    public String getHeight() {
        return this.height;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getOperationTime() {
        return this.operationTime;
    }

    public String getReturnDate() {
        return this.returnDate;
    }

    public String getReturnStatus() {
        return this.returnStatus;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getWeight() {
        return this.weight;
    }

    public void setActionDate(String actionDate) {
        this.actionDate = actionDate;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public void setDiseaseIds(List<Integer> diseaseIds) {
        this.diseaseIds = diseaseIds;
    }

    public void setDiseaseType(String diseaseType) {
        this.diseaseType = diseaseType;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOperationTime(String operationTime) {
        this.operationTime = operationTime;
    }

    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    public void setReturnStatus(String returnStatus) {
        this.returnStatus = returnStatus;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
