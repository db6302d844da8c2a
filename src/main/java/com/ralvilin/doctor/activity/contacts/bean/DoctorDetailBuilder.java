package com.ralvilin.doctor.activity.contacts.bean;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.app.App;

import java.io.Serializable;

/**
 * Serializable with no explicit serialVersionUID, so Java derives one from the class shape. Adding
 * or removing members changes it and stops older serialized copies from loading. Every field must
 * stay Serializable.
 */
public class DoctorDetailBuilder implements Serializable {
    private String id;
    private String name;
    private String avatar;
    private String title;
    private String hospital;
    private String department;
    private String phone;
    private boolean expert = false;
    private boolean friend = false;
    private String intro;
    private String info;
    private int videoNum;
    /**
     * 0 until setLevel is called.
     */
    private int level = 0;
    /**
     * 0 until set, like stopEndTime.
     */
    private long createTime;//关联时间
    private long stopEndTime;
    private int joinConsultation;//参与会诊次数
    private String tag;//分组标签名
    private String remark;//备注
    private String relative;//状态

    public DoctorDetailBuilder setVideoNum(int videoNum) {
        this.videoNum = videoNum;
        return this;
    }

    public DoctorDetailBuilder setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public DoctorDetailBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public DoctorDetailBuilder setExpert(boolean expert) {
        this.expert = expert;
        return this;
    }

    public boolean isExpert() {
        return expert;
    }

    public DoctorDetailBuilder setJoinConsultation(int joinConsultation) {
        this.joinConsultation = joinConsultation;
        return this;
    }

    public DoctorDetailBuilder setStopEndTime(long stopEndTime) {
        this.stopEndTime = stopEndTime;
        return this;
    }

    public DoctorDetailBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DoctorDetailBuilder setFriend(boolean friend) {
        this.friend = friend;
        return this;
    }

    public boolean isFriend() {
        return friend;
    }

    public int getVideoNum() {
        return videoNum;
    }

    public DoctorDetailBuilder setLevel(int level) {
        this.level = level;
        return this;
    }

    public DoctorDetailBuilder setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public DoctorDetailBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getId() {
        return id;
    }

    public DoctorDetailBuilder setDepartment(String department) {
        this.department = department;
        return this;
    }

    public String getName() {
        return name;
    }

    public DoctorDetailBuilder setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public String getAvatar() {

        return avatar;
    }

    public DoctorDetailBuilder setIntro(String intro) {
        this.intro = intro;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DoctorDetailBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getDepartment() {
        return department;
    }

    /**
     * Empty or null input is replaced by the app's txt_not_have string. If that lookup throws, the
     * literal "暂无" is used instead. After this call getInfo never returns null or empty. Before
     * it, info is null.
     */
    public DoctorDetailBuilder setInfo(String info) {
        if (info != null && info.length() > 0) {
            this.info = info;
        } else {
            try {
                this.info = App.getInstance().getString(R.string.txt_not_have);
            } catch (Exception exception) {
                this.info = "暂无";
            }
        }
        return this;
    }

    public String getHospital() {
        return hospital;
    }

    public DoctorDetailBuilder setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getIntro() {

        return intro;
    }

    public DoctorDetailBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public DoctorDetailBuilder setRelative(String relative) {
        this.relative = relative;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public String getRemark() {
        return remark;
    }

    public int getJoinConsultation() {
        return joinConsultation;
    }

    public int getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public long getStopEndTime() {
        return stopEndTime;
    }

    public String getRelative() {
        return relative;
    }
}
