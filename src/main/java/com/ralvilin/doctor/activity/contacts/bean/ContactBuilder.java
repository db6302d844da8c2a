/*
 * Holds one contact row for a doctor, with fluent setters that return this and plain getters. The
 * only logic is in setDepts, which turns JSON text of id/name pairs into the public baseInfos list
 * through JsonUtils2 and a Gson TypeToken. Callers can then read either the raw string or the
 * parsed list. type has a setter but no getter, and id stands apart with its own setter and
 * getter.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.List;

public class ContactBuilder {
    private String doctorId;
    private String doctorName;
    private String doctorTitle;
    private String doctorIcon;
    private String phone;
    private String hospitalId;
    private String hospitalName;
    private String depts;
    /**
     * Marks the first doctor of a hospital group; false until setFirstInHospital is called.
     */
    private boolean firstInHospital = false;
    /**
     * type and id are ints that read 0 until set.
     */
    private int type;
    /**
     * baseInfos is public and stays null until setDepts parses successfully. Callers may also
     * assign it directly, which leaves depts out of step with it.
     */
    public List<DoctorInfoBean.BaseInfo> baseInfos;

    public ContactBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public ContactBuilder setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public ContactBuilder setFirstInHospital(boolean firstInHospital) {
        this.firstInHospital = firstInHospital;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public ContactBuilder setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public ContactBuilder setDoctorIcon(String doctorIcon) {
        this.doctorIcon = doctorIcon;
        return this;
    }

    public String getDoctorIcon() {
        return doctorIcon;
    }

    public ContactBuilder setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
        return this;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public ContactBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public ContactBuilder setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public ContactBuilder setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    /**
     * Keeps the raw string and also parses it as a list of id/name entries into baseInfos. If
     * parsing throws, the stack trace is printed and baseInfos keeps its previous value, while
     * depts still holds the new string.
     */
    public ContactBuilder setDepts(String depts) {
        this.depts = depts;
        try {
            // The anonymous TypeToken subclass captures List<BaseInfo> as a runtime Type, which is
            // passed to JsonUtils2.fromJson, and the cast to the list type is unchecked. Example:
            // depts [{"id":"1","name":"A"}] yields one BaseInfo with id 1 and name A.
            baseInfos = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.fromJson(depts,
                    new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
                    }.getType());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return this;
    }

    public String getDepts() {
        return depts;
    }

    public boolean isFirstInHospital() {
        return firstInHospital;
    }

    private int id;

    public ContactBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }
}
