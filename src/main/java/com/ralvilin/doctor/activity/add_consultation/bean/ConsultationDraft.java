/*
 * Holds a consultation draft's values: the chosen doctor's id, name, icon, title and phone, the
 * hospital id and name, the department text, a remark, an age, a numeric id, a save id and a
 * status. Each setter stores its value and returns this object, so a draft can be filled in one
 * chained expression such as new ConsultationDraft().setDoctorId(d).setHospitalId(h).setStatus(s).
 * Nothing is checked or converted, and null strings are stored and returned as given.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

public class ConsultationDraft {
    private String doctorId;
    private String saveId;
    private String doctorName;
    private String doctorIcon;
    private String doctorTitle;
    private String doctorPhone;
    private String hospitalId;
    private String hospitalName;
    private String depts;
    private String remark;
    private boolean urgent = false;

    /**
     * Primitive, so it reads 0 until setAge is called.
     */
    private int age;

    public ConsultationDraft setAge(int age) {
        this.age = age;
        return this;
    }

    public ConsultationDraft setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public ConsultationDraft setSaveId(String saveId) {
        this.saveId = saveId;
        return this;
    }

    public String getSaveId() {
        return saveId;
    }

    public ConsultationDraft setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public ConsultationDraft setDoctorIcon(String doctorIcon) {
        this.doctorIcon = doctorIcon;
        return this;
    }

    public String getDoctorIcon() {
        return doctorIcon;
    }

    public ConsultationDraft setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
        return this;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public ConsultationDraft setDoctorPhone(String doctorPhone) {
        this.doctorPhone = doctorPhone;
        return this;
    }

    public String getDoctorPhone() {
        return doctorPhone;
    }

    public ConsultationDraft setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public ConsultationDraft setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    /**
     * Kept as a single string exactly as passed; nothing here splits or parses it.
     */
    public ConsultationDraft setDepts(String depts) {
        this.depts = depts;
        return this;
    }

    public String getDepts() {
        return depts;
    }

    public ConsultationDraft setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    /**
     * Numeric id kept apart from the string saveId; as an int it is 0 until setId runs, so an id
     * of 0 cannot be told apart from an unset one here.
     */
    private int id;

    public ConsultationDraft setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

    /**
     * Free string; this class enforces no fixed set of values.
     */
    private String status;

    public ConsultationDraft setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }
}
