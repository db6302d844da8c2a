/*
 * Holds one row of a hospital or department contact list: labels and titles, hospital contact
 * details, a doctor's identity and role, department and saved-entry ids, plus the parsed baseInfos
 * list. Setters store their argument as given and return this, and getters read the fields back.
 * buildBaseInfos is the one step that derives data. It wraps the current id and name into a
 * one-element JSON array and parses that through JsonUtils2 into baseInfos, so it must run after
 * setId and setName to pick up their values.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HospitalBuilder {
    private String title;
    private String label;
    private String name;
    private String hospital;
    private String department;
    private String phone;
    private String email;
    private String address;
    private String intro;
    private String remark;
    private String id;
    /**
     * type is an int that reads 0 until set and has no getter. verified starts false and changes
     * only through setVerified.
     */
    private int type;
    /**
     * baseInfos is public and stays null until buildBaseInfos succeeds. Each successful call
     * replaces it with a new list built from the current id and name.
     */
    public List<DoctorInfoBean.BaseInfo> baseInfos;
    private boolean verified = false;

    public HospitalBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public HospitalBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public HospitalBuilder setVerified(boolean verified) {
        this.verified = verified;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public HospitalBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public HospitalBuilder setDepartment(String department) {
        this.department = department;
        return this;
    }

    public String getDepartment() {
        return department;
    }

    public HospitalBuilder setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public String getHospital() {
        return hospital;
    }

    public HospitalBuilder setIntro(String intro) {
        this.intro = intro;
        return this;
    }

    public String getIntro() {
        return intro;
    }

    public HospitalBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public HospitalBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public HospitalBuilder setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public HospitalBuilder setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public String getId() {
        return id;
    }

    public HospitalBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public HospitalBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Uses the top-level id and name, not deptId/deptName or hospitalId/hospitalName. Example: id
     * "7" and name "Cardiology" give [{"id":"7","name":"Cardiology"}], which parses to a list of
     * one BaseInfo.
     */
    public HospitalBuilder buildBaseInfos() {
        try {
            JSONArray array = new JSONArray();
            JSONObject object;
            object = new JSONObject();
            // org.json's put with a null value removes the key instead of storing null. A missing
            // id or name is then absent from the JSON, and the matching BaseInfo field stays null.
            object.put("id", id);
            object.put("name", name);
            array.put(object);

            // Serializing and reparsing turns the JSON object into a typed BaseInfo. The cast is
            // unchecked and relies on the TypeToken naming List<BaseInfo> as the target.
            baseInfos = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.fromJson(array.toString(),
                    new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
                    }.getType());
        } catch (Exception exception) {
            // On any exception the trace is printed and baseInfos keeps its previous value, which
            // is null if no earlier call succeeded.
            exception.printStackTrace();
        }
        return this;
    }

    /**
     * These doctor, hospital and department fields are separate from the title, hospital,
     * department and id fields above, and this class never links them.
     */
    private String doctorId;
    private String doctorName;
    private String doctorIcon;
    private String doctorTitle;
    private String doctorPhone;
    private String hospitalId;
    private String hospitalName;
    private String deptId;
    private String deptName;
    private String saveId;
    private String role;

    public HospitalBuilder setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public HospitalBuilder setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public HospitalBuilder setDoctorIcon(String doctorIcon) {
        this.doctorIcon = doctorIcon;
        return this;
    }

    public String getDoctorIcon() {
        return doctorIcon;
    }

    public HospitalBuilder setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
        return this;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public HospitalBuilder setDoctorPhone(String doctorPhone) {
        this.doctorPhone = doctorPhone;
        return this;
    }

    public String getDoctorPhone() {
        return doctorPhone;
    }

    public HospitalBuilder setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public HospitalBuilder setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public HospitalBuilder setDeptId(String deptId) {
        this.deptId = deptId;
        return this;
    }

    public String getDeptId() {
        return deptId;
    }

    public HospitalBuilder setDeptName(String deptName) {
        this.deptName = deptName;
        return this;
    }

    public String getDeptName() {
        return deptName;
    }

    public HospitalBuilder setSaveId(String saveId) {
        this.saveId = saveId;
        return this;
    }

    public String getSaveId() {
        return saveId;
    }

    public HospitalBuilder setRole(String role) {
        this.role = role;
        return this;
    }

    public String getRole() {
        return role;
    }
}
