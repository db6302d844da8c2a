/*
 * Holds one team member's row data, with chainable setters for each field. setDepts() builds
 * deptList from the current deptId and deptName: it wraps them in a one-element JSON array, turns
 * that into text, and parses it back into List<BaseInfo>. Call setDeptId and setDeptName before
 * setDepts(), because later changes to those fields do not update deptList.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMemberEntity {
    /**
     * Defaults to false until setIsShowTitle(true) is called.
     */
    private boolean isShowTitle = false;

    private String deptId;
    private String deptName;
    private String hospitalId;
    private String hospitalName;
    private String icon;
    private String id;
    private String name;
    private String phone;
    private String role;
    private String saveId;
    private String title;

    /**
     * Defaults to 0 until setTableId is called.
     */
    private int tableId;

    public String getDeptId() {
        return deptId;
    }

    public String getDeptName() {
        return deptName;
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

    public String getRole() {
        return role;
    }

    public String getSaveId() {
        return saveId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowTitle() {
        return isShowTitle;
    }

    public int getTableId() {
        return tableId;
    }

    public TeamMemberEntity() {
    }

    public TeamMemberEntity setTitle(String title) {
        this.title = title;
        return this;
    }

    public TeamMemberEntity setSaveId(String saveId) {
        this.saveId = saveId;
        return this;
    }

    public TeamMemberEntity setRole(String role) {
        this.role = role;
        return this;
    }

    public TeamMemberEntity setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public TeamMemberEntity setName(String name) {
        this.name = name;
        return this;
    }

    public TeamMemberEntity setId(String id) {
        this.id = id;
        return this;
    }


    public TeamMemberEntity setIcon(String icon) {
        this.icon = icon;
        return this;
    }



    public TeamMemberEntity setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public TeamMemberEntity setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public TeamMemberEntity setDeptName(String deptName) {
        this.deptName = deptName;
        return this;
    }

    public TeamMemberEntity setDeptId(String deptId) {
        this.deptId = deptId;
        return this;
    }

    public TeamMemberEntity setIsShowTitle(boolean isShowTitle) {
        this.isShowTitle = isShowTitle;
        return this;
    }

    public TeamMemberEntity setTableId(int tableId) {
        this.tableId = tableId;
        return this;
    }

    /**
     * This field is public, and it stays null until a setDepts() call succeeds.
     */
    public List<DoctorInfoBean.BaseInfo> deptList;
    /**
     * Takes no argument and reads the current deptId and deptName. For example, deptId "12" with
     * deptName "Cardiology" becomes the text [{"id":"12","name":"Cardiology"}], which parses to a
     * list holding exactly one BaseInfo.
     */
    public TeamMemberEntity setDepts() {
        try{
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            // With org.json, putting a null value removes the key, so a null deptId or deptName
            // leaves that key out of the object.
            jsonObject.put("id",deptId);
            jsonObject.put("name",deptName);
            jsonArray.put(jsonObject);
            // Going through JSON text lets the shared parser map id and name onto BaseInfo, rather
            // than building the object by hand.
            deptList = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.fromJson(jsonArray.toString(), new TypeToken<List<DoctorInfoBean.BaseInfo>>(){}.getType());
        }catch (Exception e){
            // On failure, deptList keeps whatever value it had before.
            // ConsultationDoctorEntity.setDepts resets it to null instead.
            e.printStackTrace();
        }
        return this;
    }
}
