/*
 * Holds one patient's details as text fields plus a set of boolean flags, and Ward fills and reads
 * it when it parses or writes its patient JSON. Every field starts unset, so strings are null and
 * flags false until a setter runs. Setters return the same instance, so a new object can be filled
 * in one chained expression; Ward.loadPatients does this for each JSON entry.
 */
package com.ralvilin.doctor.activity.main.bean;

public class Patient2 {
    private String patientId;
    private String name;
    /**
     * Age is kept as text, and Ward reads and writes it under the JSON key "ages", not "age".
     */
    private String age;
    private String sex;
    private String phone;
    /**
     * Ward stores this under the JSON key "patBedNo".
     */
    private String bedNumber;
    private boolean hasEmr;
    private boolean hasDicom;
    private boolean canAddMedias;
    private boolean hasAttach;
    private boolean hasNewDicom;
    private boolean hasNewEmr;
    private boolean hasNewMedias;

    public Patient2 setAge(String age) {
        this.age = age;
        return this;
    }

    public Patient2 setCanAddMedias(boolean canAddMedias) {
        this.canAddMedias = canAddMedias;
        return this;
    }

    public String getAge() {
        return age;
    }

    public Patient2 setPatientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public Patient2 setHasDicom(boolean hasDicom) {
        this.hasDicom = hasDicom;
        return this;
    }

    public String getPatientId() {
        return patientId;
    }

    public Patient2 setName(String name) {
        this.name = name;
        return this;
    }

    public Patient2 setHasEmr(boolean hasEmr) {
        this.hasEmr = hasEmr;
        return this;
    }

    public String getName() {
        return name;
    }

    public Patient2 setBedNumber(String bedNumber) {
        this.bedNumber = bedNumber;
        return this;
    }

    public Patient2 setHasNewDicom(boolean hasNewDicom) {
        this.hasNewDicom = hasNewDicom;
        return this;
    }

    public String getBedNumber() {
        return bedNumber;
    }

    public Patient2 setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public Patient2 setHasNewEmr(boolean hasNewEmr) {
        this.hasNewEmr = hasNewEmr;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public Patient2 setSex(String sex) {
        this.sex = sex;
        return this;
    }

    public Patient2 setHasNewMedias(boolean hasNewMedias) {
        this.hasNewMedias = hasNewMedias;
        return this;
    }

    public String getSex() {
        return sex;
    }

    /**
     * Unlike the other setters this returns void, so it can only be the last call of a chain,
     * which is why Ward.loadPatients places it last.
     */
    public void setHasAttach(boolean hasAttach) {
        this.hasAttach = hasAttach;
    }

    public boolean isCanAddMedias() {
        return canAddMedias;
    }

    public boolean isHasDicom() {
        return hasDicom;
    }

    public boolean isHasEmr() {
        return hasEmr;
    }

    public boolean isHasNewDicom() {
        return hasNewDicom;
    }

    public boolean isHasNewEmr() {
        return hasNewEmr;
    }

    public boolean isHasNewMedias() {
        return hasNewMedias;
    }

    public boolean isHasAttach() {
        return hasAttach;
    }
}
