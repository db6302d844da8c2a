package com.ralvilin.doctor.activity.contacts.bean;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.List;

/**
 * Fluent builder: each setter returns this so calls can be chained.
 */
public class ContactBuilder {
    private String name;
    private String title;
    private String hospital;
    private String department;
    private String phone;
    private String address;
    private String email;
    private String json;
    /**
     * Defaults to a non-expert contact until setExpert is called.
     */
    private boolean expert = false;//专家好友
    private int type;
    public List<DoctorInfoBean.BaseInfo> baseInfos;

    public ContactBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public ContactBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ContactBuilder setExpert(boolean expert) {
        this.expert = expert;
        return this;
    }

    public String getName() {
        return name;
    }

    public ContactBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ContactBuilder setDepartment(String department) {
        this.department = department;
        return this;
    }

    public String getDepartment() {
        return department;
    }

    public ContactBuilder setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public String getHospital() {
        return hospital;
    }

    public ContactBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public ContactBuilder setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public ContactBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Keeps the raw string and also parses it as a list of id/name entries into baseInfos. If
     * parsing throws, the stack trace is printed and baseInfos keeps its previous value, while
     * json still holds the new string.
     */
    public ContactBuilder setJson(String json) {
        this.json = json;
        try {
            baseInfos = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.fromJson(json,
                    new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
                    }.getType());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return this;
    }

    public String getJson() {
        return json;
    }

    public boolean isExpert() {
        return expert;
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
