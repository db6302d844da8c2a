/*
 * Holds one doctor's display data for a consultation list row, with setters that return the same
 * instance so calls can be chained. The setDepts setter both stores the raw depts string and turns
 * it into the typed deptList, so the two stay in step only while depts is changed through that
 * setter. isShowTitle and tableId are carried with the row and have no logic here.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.List;

public class ConsultationDoctorEntity{
    /**
     * Defaults to false, so a row has its title flag off unless setIsShowTitle(true) is called.
     */
    private boolean isShowTitle = false;

    private String depts;
    private String hospitalId;
    private String hospitalName;
    private String icon;
    private String id;
    private String name;
    private String phone;
    private String title;

    /**
     * Left at 0 until setTableId is called.
     */
    private int tableId;

    public String getDepts() {
        return depts;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getTableId() {
        return tableId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowTitle() {
        return isShowTitle;
    }

    /**
     * deptList is rebuilt on every call. Assigning the public deptList field directly leaves depts
     * untouched, so the two can then disagree.
     */
    public ConsultationDoctorEntity setDepts(String depts) {
        this.depts = depts;
        // Parses depts as a JSON array of BaseInfo. On a parse error the exception is
        // printed and deptList is cleared to null.
        try{
            // The anonymous TypeToken subclass keeps the generic type List<BaseInfo> at runtime,
            // so the parser gets the element type instead of an erased List.
            deptList = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.fromJson(depts, new TypeToken<List<DoctorInfoBean.BaseInfo>>(){}.getType());
        }catch (Exception e){
            e.printStackTrace();
            deptList = null;
        }
        return this;
    }

    public ConsultationDoctorEntity setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public ConsultationDoctorEntity setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public ConsultationDoctorEntity setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public ConsultationDoctorEntity setId(String id) {
        this.id = id;
        return this;
    }

    public ConsultationDoctorEntity setIsShowTitle(boolean isShowTitle) {
        this.isShowTitle = isShowTitle;
        return this;
    }

    public ConsultationDoctorEntity setName(String name) {
        this.name = name;
        return this;
    }

    public ConsultationDoctorEntity setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public ConsultationDoctorEntity setTableId(int tableId) {
        this.tableId = tableId;
        return this;
    }

    public ConsultationDoctorEntity setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConsultationDoctorEntity() {
    }

    /**
     * This field is public and is written by setDepts. It is null before the first setDepts call
     * and after a failed parse, so callers must check for null before iterating.
     */
    public List<DoctorInfoBean.BaseInfo> deptList;
}
