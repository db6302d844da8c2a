package com.ralvilin.doctor.activity.contacts.bean;

import org.json.JSONArray;

/**
 * Fluent builder: setters return this. Several getters (honor, nickname, orgName, labels) turn
 * null into "" so callers can use the result directly.
 */
public class DoctorProfileBuilder {
    private String id;
    private String name;
    private String nickname;
    private String avatar;
    private String title;
    private String hospital;
    private String department;
    private String phone;
    private String email;
    private String address;
    private String note;//备注信息
    private String extra;//额外的信息
    /**
     * level and type start at 0 and joinCount at 0 until their setters run.
     */
    private int level = 0;
    private boolean expert = false;//专家好友
    private int type = 0;
    private String reason;
    private String intro;
    private String source;//好友来源
    private String relative;
    private int joinCount = 0;
    /**
     * 0 until setCreateTime is called.
     */
    private long    createTime;//添加时间
    /**
     * All permission and state flags below start false and change only through their setters.
     */
    private boolean allowChat = false;//是否允许私信
    private boolean allowCall = false;//是否允许语音通话
    private boolean allowVideo = false;//是否允许视频通话
    private boolean allowInvite = false;//是否允许加群
    private boolean allowBlock = false;//是否允许拉黑
    private boolean muted = false;//是否禁止发言
    private boolean pinned = false;//是否置顶
    private boolean hidden = false;//是否隐藏
    private boolean friend = false;//是否已经是好友
    private boolean verified = false;//是否已认证
    private boolean blocked = false;//是否已被拉黑
    private boolean initialized = false;
    private String group;//好友所属分组

    private String job;
    private String info;//擅长信息
    private String remark;//备注
    private String labels;//标签
    private String sign;//个性签名
    private String orgType;//机构类型
    private String orgName;//所属机构
    private String region;//地区
    private String honor;//荣誉成就
    private String education;//学历
    private String workTime;//执业时间
    private String area;//医生执业点
    private String status;//关联状态
    private String province;
    private String city;
    private String district;
    private String placeholder="";
    private int sortIndex=-1;

    public DoctorProfileBuilder setDistrict(String district) {
        this.district = district;
        return this;
    }

    public String getOrgType() {
        return orgType;
    }

    public DoctorProfileBuilder setNote(String note) {
        this.note = note;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public DoctorProfileBuilder setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public DoctorProfileBuilder setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getRelative() {
        return relative;
    }

    public DoctorProfileBuilder setOrgName(String orgName) {
        this.orgName = orgName;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public DoctorProfileBuilder setRegion(String region) {
        this.region = region;
        return this;
    }

    public String getSign() {
        return sign;
    }

    public DoctorProfileBuilder setLabels(String labels) {
        this.labels = labels;
        return this;
    }

    public String getJob() {
        return job;
    }


    /**
     * Returns "" for a null or empty honor and leaves the field itself unchanged.
     */
    public String getHonor() {
        if (honor==null||honor.length()==0){
            return "";
        }
        return honor;
    }

    public String getEducation() {
        return education;
    }

    public String getWorkTime() {
        return workTime;
    }

    public String getArea() {
        return area;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getNote() {
        return note;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isFriend() {
        return friend;
    }

    /**
     * Writes "" back into the field when it is null, so every later read also returns "".
     */
    public String getNickname() {
        if (nickname==null){
            nickname="";
        }
        return nickname;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Same as getHonor: null or empty gives "" and the field is not modified.
     */
    public String getOrgName() {
        if (orgName==null||orgName.length()==0){
            return "";
        }
        return orgName;
    }

    public String getRegion() {
        return region;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Like getNickname, a null field is replaced by "" and stored.
     */
    public String getLabels() {
        if (labels==null){
            labels="";
        }
        return labels;
    }

    public int getType() {
        return type;
    }

    public DoctorProfileBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public DoctorProfileBuilder setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public DoctorProfileBuilder setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Null clears labels to "". Otherwise the array's JSON text is stored, so a and b become
     * ["a","b"]. setLabels(String) stores its argument as given, even null. A bare null argument
     * matches both overloads and needs a cast to compile.
     */
    public DoctorProfileBuilder setLabels(JSONArray array) {
        if (array==null){
            labels="";
        }else{
            labels=array.toString();
        }

        return this;
    }

    public DoctorProfileBuilder setExpert(boolean expert) {
        this.expert = expert;
        return this;
    }

    public DoctorProfileBuilder setLevel(int level) {
        this.level = level;
        return this;
    }

    public DoctorProfileBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DoctorProfileBuilder setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    public String getId() {
        return id;
    }

    public DoctorProfileBuilder setJoinCount(int joinCount) {
        this.joinCount = joinCount;
        return this;
    }

    public DoctorProfileBuilder setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public DoctorProfileBuilder setBlocked(boolean blocked) {
        this.blocked = blocked;
        return this;
    }

    public String getName() {
        return name;
    }

    public DoctorProfileBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DoctorProfileBuilder setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public String getAvatar() {
        return avatar;
    }

    public DoctorProfileBuilder setDepartment(String department) {
        this.department = department;
        return this;
    }

    public DoctorProfileBuilder setMuted(boolean muted) {
        this.muted = muted;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DoctorProfileBuilder setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public DoctorProfileBuilder setAllowChat(boolean allowChat) {
        this.allowChat = allowChat;
        return this;
    }

    public String getDepartment() {
        return department;
    }

    public DoctorProfileBuilder setIntro(String intro) {
        this.intro = intro;
        return this;
    }

    public DoctorProfileBuilder setAllowCall(boolean allowCall) {
        this.allowCall = allowCall;
        return this;
    }

    public boolean isExpert() {
        return expert;
    }

    public DoctorProfileBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public DoctorProfileBuilder setAllowVideo(boolean allowVideo) {
        this.allowVideo = allowVideo;
        return this;
    }

    public String getHospital() {

        return hospital;
    }

    public DoctorProfileBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public DoctorProfileBuilder setAllowInvite(boolean allowInvite) {
        this.allowInvite = allowInvite;
        return this;
    }


    public String getIntro() {

        return intro;
    }

    public int getLevel() {
        return level;
    }

    public DoctorProfileBuilder setAddress(String address) {
        this.address = address;
        return this;
    }

    public DoctorProfileBuilder setAllowBlock(boolean allowBlock) {
        this.allowBlock = allowBlock;
        return this;
    }

    public DoctorProfileBuilder setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public DoctorProfileBuilder setFriend(boolean friend) {
        this.friend = friend;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public DoctorProfileBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public DoctorProfileBuilder setVerified(boolean verified) {
        this.verified = verified;
        return this;
    }


    public String getEmail() {
        return email;
    }

    public DoctorProfileBuilder setGroup(String group) {
        this.group = group;
        return this;
    }

    public String getAddress() {

        return address;
    }

    public DoctorProfileBuilder setOrgType(String orgType) {
        this.orgType = orgType;
        return this;
    }



    public String getReason() {
        return reason;
    }

    public DoctorProfileBuilder setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getSource() {
        return source;
    }

    public int getJoinCount() {
        return joinCount;
    }

    public DoctorProfileBuilder setInfo(String info) {
        this.info = info;
        return this;
    }

    public DoctorProfileBuilder setRelative(String relative) {
        this.relative = relative;
        return this;
    }

    public boolean isPinned() {
        return pinned;
    }

    public DoctorProfileBuilder setStatus(String status) {
        this.status = status;
        return this;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public DoctorProfileBuilder setSign(String sign) {
        this.sign = sign;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public DoctorProfileBuilder setJob(String job) {
        this.job = job;
        return this;
    }

    public boolean isMuted() {
        return muted;
    }

    public DoctorProfileBuilder setHonor(String honor) {
        this.honor = honor;
        return this;
    }

    public boolean isAllowChat() {
        return allowChat;
    }

    public DoctorProfileBuilder setEducation(String education) {
        this.education = education;
        return this;
    }

    public boolean isAllowCall() {
        return allowCall;
    }

    public DoctorProfileBuilder setWorkTime(String workTime) {
        this.workTime = workTime;
        return this;
    }

    public boolean isAllowVideo() {
        return allowVideo;
    }

    public DoctorProfileBuilder setArea(String area) {
        this.area = area;
        return this;
    }

    public boolean isAllowInvite() {
        return allowInvite;
    }

    public DoctorProfileBuilder setProvince(String province) {
        this.province = province;
        return this;
    }

    public boolean isAllowBlock() {
        return allowBlock;
    }

    public DoctorProfileBuilder setCity(String city) {
        this.city = city;
        return this;
    }

    public String getGroup() {
        return group;
    }

    private String draft;

    public DoctorProfileBuilder setDraft(String draft) {
        this.draft = draft;
        return this;
    }

    public String getDraft() {
        return draft;
    }
}
