/*
 * Mutable profile holder with six string fields, each with a plain getter and setter that store
 * and return the value exactly as given, with no checks, so null and empty strings are kept.
 * Unlike the other model classes shown, it does not implement Serializable, so it cannot be passed
 * where a Serializable is required.
 */
package net.bratetra.heart_disease.model;

/**
 * UserInfo
 * 登录医生信息实体类
 */
public class UserInfo {
    private String name;
    private String hospitalName;
    private String headImg;
    private String title;
    private String gender;
    private String telephone;

    public String getName() {
        return this.name;
    }

    public String getHospitalName() {
        return this.hospitalName;
    }

    public String getHeadImg() {
        return this.headImg;
    }

    public String getTitle() {
        return this.title;
    }

    public String getGender() {
        return this.gender;
    }

    public String getTelephone() {
        return this.telephone;
    }

    /**
     * Setters do not validate or trim, and neither do the other five.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
}
