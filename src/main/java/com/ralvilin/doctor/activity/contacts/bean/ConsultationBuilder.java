/*
 * Gathers the data of a consultation contact through fluent setters: doctor identity, hospital and
 * department, group and tag strings, status text and time stamps. Each setter stores its argument
 * unchanged, null included, and returns this. Calls can therefore chain in any order, and a
 * repeated call overwrites the earlier value. No setter validates or converts its input, and the
 * class holds no logic beyond these assignments.
 */
package com.ralvilin.doctor.activity.contacts.bean;

public class ConsultationBuilder {
    private String id;
    private String name;
    private String avatar;
    private String title;
    private String hospital;
    private String department;
    private String phone;
    /**
     * expert and friend start false. setExpert is the only setter for these two flags, so friend
     * keeps false for every instance.
     */
    private boolean expert = false;
    private boolean friend = false;
    private String intro;
    private String info;
    /**
     * createTime and stopEndTime are longs that stay 0 until their setters run, so an unset time
     * reads as 0.
     */
    private long createTime;//加入会诊时间
    private long stopEndTime;//禁止会诊结束时间
    private String tag;//分组标签名
    private String remark;//备注
    /**
     * No setter writes verified, so it keeps its false default.
     */
    private boolean verified = false;//是否已认证

    public ConsultationBuilder setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public ConsultationBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public ConsultationBuilder setExpert(boolean expert) {
        this.expert = expert;
        return this;
    }

    public ConsultationBuilder setStopEndTime(long stopEndTime) {
        this.stopEndTime = stopEndTime;
        return this;
    }

    public ConsultationBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ConsultationBuilder setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public ConsultationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConsultationBuilder setDepartment(String department) {
        this.department = department;
        return this;
    }

    public ConsultationBuilder setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public ConsultationBuilder setIntro(String intro) {
        this.intro = intro;
        return this;
    }

    public ConsultationBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public ConsultationBuilder setInfo(String info) {
        this.info = info;
        return this;
    }

    public ConsultationBuilder setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public ConsultationBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * This second block of fields is set the same way as the first. groupId, doctorId and
     * hospitalId sit beside id and hospital, and no code links the two groups, so setting one
     * never fills the other.
     */
    private String groupId;
    private String groupName;
    private String contactType;
    private String doctorId;
    private String doctorName;
    private String iconUrl;
    private String hospitalId;
    private String hospitalName;
    private String consultationStatus;
    /**
     * Together with stopEndTime this gives a stop window held as two longs, both 0 until set. The
     * setters do not check that the start comes before the end.
     */
    private long stopStartTime;
    /**
     * depts is stored as a raw string. Unlike ContactBuilder.setDepts, setDepts here does not
     * parse it.
     */
    private String depts;

    public ConsultationBuilder setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public ConsultationBuilder setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public ConsultationBuilder setContactType(String contactType) {
        this.contactType = contactType;
        return this;
    }

    public ConsultationBuilder setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public ConsultationBuilder setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public ConsultationBuilder setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public ConsultationBuilder setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public ConsultationBuilder setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public ConsultationBuilder setConsultationStatus(String consultationStatus) {
        this.consultationStatus = consultationStatus;
        return this;
    }

    public ConsultationBuilder setStopStartTime(long stopStartTime) {
        this.stopStartTime = stopStartTime;
        return this;
    }

    public ConsultationBuilder setDepts(String depts) {
        this.depts = depts;
        return this;
    }
}
