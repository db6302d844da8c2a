package com.ralvilin.doctor.activity.add_consultation.bean;

/**
 * Holds the fields of a consultation being drafted; each setter returns this so calls can be
 * chained. Text fields start as null and are stored exactly as given, with no trimming or checks.
 */
public class ConsultationDraft {
    private String name;
    private String phone;
    private String idCard;
    private String address;
    private String diagnosis;
    private String hospital;
    private String department;
    private String doctor;
    private String symptom;
    private String remark;
    /**
     * Starts false, so a draft is not urgent by default.
     */
    private boolean urgent = false;

    /**
     * 0 when never set; setAge stores any int, including negatives.
     */
    private int age;

    public ConsultationDraft setAge(int age) {
        this.age = age;
        return this;
    }

    public ConsultationDraft setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public ConsultationDraft setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public ConsultationDraft setIdCard(String idCard) {
        this.idCard = idCard;
        return this;
    }

    public String getIdCard() {
        return idCard;
    }

    public ConsultationDraft setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public ConsultationDraft setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
        return this;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public ConsultationDraft setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public String getHospital() {
        return hospital;
    }

    public ConsultationDraft setDepartment(String department) {
        this.department = department;
        return this;
    }

    public String getDepartment() {
        return department;
    }

    public ConsultationDraft setDoctor(String doctor) {
        this.doctor = doctor;
        return this;
    }

    public String getDoctor() {
        return doctor;
    }

    public ConsultationDraft setSymptom(String symptom) {
        this.symptom = symptom;
        return this;
    }

    public String getSymptom() {
        return symptom;
    }

    public ConsultationDraft setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    private int id;

    public ConsultationDraft setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

    private String status;

    public ConsultationDraft setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }
}
