package com.ralvilin.doctor.activity.contacts.bean;

import org.json.JSONArray;

/**
 * Profile data for one contact. Every setter returns this so calls can be chained. String fields
 * start null unless a getter below substitutes "". The boolean flags start false and count starts
 * at 0.
 */
public class ContactProfileBean {
    private String doctorName = null;
    private String location = null;
    private String department = null;
    private boolean enabled;
    private String photoUrl = null;
    private boolean verified;
    private String deptName = null;
    private String intro = null;
    private String sortKey;
    private String phone = null;
    private String specialty = null;
    private long updateTime;
    /**
     * Holds either the raw string given to setDepartments or the JSON text produced by
     * setDepartmentsJson. Both setters write this same field, so the last one called wins.
     */
    private String departments;

    private int type;
    private String id;
    private String name;
    private String iconUrl = null;
    private String doctorTitle = null;
    private String hospitalId = null;
    private boolean expanded;
    private String depts = null;
    private String hospitalName = null;
    private int level;
    private String deptCode = null;
    private String mobile;
    private String address = null;
    private String code = null;
    private String introduction = null;
    private String remark = null;
    private String qrCode = null;
    private String status = null;
    private String tag = null;
    private String alias = null;
    private String gender = null;
    private String birthday = null;
    private String nickname;
    private String signature = null;
    private String region = null;
    private String city = null;

    private int count = 0;
    private boolean friend = false;
    private boolean blocked = false;
    private boolean newFlag = false;
    private boolean star = false;
    private boolean top = false;
    private boolean muted = false;
    private boolean doctor = false;
    private boolean hidden = false;
    private boolean self = false;
    private boolean pending = false;
    private String source_tag = "";

    private int position = -1;

    public ContactProfileBean setCity(String city) {
        this.city = city;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public ContactProfileBean setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getCode() {
        return code;
    }

    public ContactProfileBean setDepartment(String department) {
        this.department = department;
        return this;
    }

    public String getIntroduction() {
        return introduction;
    }

    public ContactProfileBean setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public ContactProfileBean setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getQrCode() {
        return qrCode;
    }

    public ContactProfileBean setSpecialty(String specialty) {
        this.specialty = specialty;
        return this;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stores the value as given, including null. getDepartmentsText later turns a null into "".
     */
    public ContactProfileBean setDepartments(String departments) {
        this.departments = departments;
        return this;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Never returns null. Both a null and an empty alias come back as "", so callers can test
     * isEmpty() without a null check.
     */
    public String getAlias() {
        if (alias == null || alias.length() == 0) {
            return "";
        }

        return alias;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSignature() {
        return signature;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getLocation() {
        return location;
    }

    public String getDepartment() {
        return department;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This getter has a side effect. A null photoUrl is replaced by "" in the field itself, so
     * after the first read the field is "" rather than null.
     */
    public String getPhotoUrl() {
        if (photoUrl == null) {
            photoUrl = "";
        }
        return photoUrl;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Returns "" for a null or empty name, like getAlias, but leaves the field untouched.
     */
    public String getDoctorName() {
        if (doctorName == null || doctorName.length() == 0) {
            return "";
        }
        return doctorName;
    }

    public String getSpecialty() {
        return specialty;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Like getPhotoUrl, this writes "" back into the field when it is null. After the first call,
     * departments is never null.
     */
    public String getDepartmentsText() {
        if (departments == null) {
            departments = "";
        }
        return departments;
    }

    public int getType() {
        return type;
    }

    public ContactProfileBean setType(int type) {
        this.type = type;
        return this;
    }

    public ContactProfileBean setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public ContactProfileBean setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Serialises the array with JSONArray.toString(), so an array holding one object {"a":1} is
     * stored as the text [{"a":1}]. A null array is stored as "" rather than null, which keeps
     * getDepartmentsText from having to handle a missing value.
     */
    public ContactProfileBean setDepartmentsJson(JSONArray departments) {
        if (departments == null) {
            this.departments = "";
        } else {
            this.departments = departments.toString();
        }
        return this;
    }

    public ContactProfileBean setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public String getId() {
        return id;
    }

    public ContactProfileBean setLevel(int level) {
        this.level = level;
        return this;
    }

    public ContactProfileBean setName(String name) {
        this.name = name;
        return this;
    }

    public ContactProfileBean setDoctor(boolean doctor) {
        this.doctor = doctor;
        return this;
    }

    public ContactProfileBean setCount(int count) {
        this.count = count;
        return this;
    }

    public ContactProfileBean setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public ContactProfileBean setSelf(boolean self) {
        this.self = self;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public ContactProfileBean setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
        return this;
    }

    public ContactProfileBean setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public ContactProfileBean setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public ContactProfileBean setMuted(boolean muted) {
        this.muted = muted;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public ContactProfileBean setDepts(String depts) {
        this.depts = depts;
        return this;
    }

    public ContactProfileBean setFriend(boolean friend) {
        this.friend = friend;
        return this;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public ContactProfileBean setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public ContactProfileBean setBlocked(boolean blocked) {
        this.blocked = blocked;
        return this;
    }

    public String getDepts() {
        return depts;
    }

    public ContactProfileBean setDeptCode(String deptCode) {
        this.deptCode = deptCode;
        return this;
    }

    /**
     * The flag is backed by newFlag because "new" is a reserved word. setNew and isNew are its
     * only accessors.
     */
    public ContactProfileBean setNew(boolean newFlag) {
        this.newFlag = newFlag;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public ContactProfileBean setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public ContactProfileBean setStar(boolean star) {
        this.star = star;
        return this;
    }

    public int getLevel() {
        return level;
    }

    public ContactProfileBean setAddress(String address) {
        this.address = address;
        return this;
    }

    public ContactProfileBean setTop(boolean top) {
        this.top = top;
        return this;
    }

    public ContactProfileBean setDeptName(String deptName) {
        this.deptName = deptName;
        return this;
    }

    public ContactProfileBean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public ContactProfileBean setIntro(String intro) {
        this.intro = intro;
        return this;
    }

    public ContactProfileBean setVerified(boolean verified) {
        this.verified = verified;
        return this;
    }

    public String getMobile() {
        return mobile;
    }

    public ContactProfileBean setSortKey(String sortKey) {
        this.sortKey = sortKey;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public ContactProfileBean setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getDeptName() {
        return deptName;
    }

    public ContactProfileBean setCode(String code) {
        this.code = code;
        return this;
    }

    public String getIntro() {
        return intro;
    }

    public int getCount() {
        return count;
    }

    public ContactProfileBean setIntroduction(String introduction) {
        this.introduction = introduction;
        return this;
    }

    public ContactProfileBean setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public boolean isDoctor() {
        return doctor;
    }

    public ContactProfileBean setQrCode(String qrCode) {
        this.qrCode = qrCode;
        return this;
    }

    public boolean isSelf() {
        return self;
    }

    public ContactProfileBean setStatus(String status) {
        this.status = status;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public ContactProfileBean setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public boolean isMuted() {
        return muted;
    }

    public ContactProfileBean setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public boolean isFriend() {
        return friend;
    }

    public ContactProfileBean setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public ContactProfileBean setBirthday(String birthday) {
        this.birthday = birthday;
        return this;
    }

    public boolean isNew() {
        return newFlag;
    }

    public ContactProfileBean setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public boolean isStar() {
        return star;
    }

    public ContactProfileBean setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public boolean isTop() {
        return top;
    }

    public ContactProfileBean setRegion(String region) {
        this.region = region;
        return this;
    }

    public String getSortKey() {
        return sortKey;
    }

    private String draft;

    public ContactProfileBean setDraft(String draft) {
        this.draft = draft;
        return this;
    }

    public String getDraft() {
        return draft;
    }
}
