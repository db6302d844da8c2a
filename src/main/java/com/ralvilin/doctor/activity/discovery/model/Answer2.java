/*
 * Mutable data holder for one answer to a question, with list fields and local draft state side by
 * side. Every setter except setSelected returns this, so an object can be built in one chained
 * expression such as new Answer2().setId("7").setContent("text"). setId/getId and
 * setAnswerId/getAnswerId read and write the same id field. getSummary swaps a null summary for an
 * empty string and keeps it, so its first read changes the object.
 */
package com.ralvilin.doctor.activity.discovery.model;

public class Answer2 {
    private String id;          // 当前回答的ID
    private String url;
    private String summary;
    private String title;
    private String extra;
    private int index;          // 当前回答的索引
    private String content;     // 文字
    private String imageUrl;    // 图片
    private String createTime;  // 创建时间
    private String updateTime;  // 更新时间
    private String doctorId;    // 回答者的ID
    private String doctorName;  // 回答者的名字
    private String doctorAvatar;// 回答者的头像
    private long timestamp;     // 时间戳
    private String questionId;  // 此回答对应的原问题的ID
    private String hospital;    // 医生所在的医院
    /**
     * Starts false and changes through setSelected.
     */
    private boolean selected = false;
    private int count;

    public Answer2 setIndex(int index) {
        this.index = index;
        return this;
    }

    public Answer2 setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Answer2 setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit inside a setter chain and must be
     * called as its own statement.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Answer2 setCount(int count) {
        this.count = count;
        return this;
    }

    public Answer2 setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    public Answer2 setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Answer2 setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Answer2 setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public Answer2 setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public Answer2 setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public Answer2 setDoctorAvatar(String doctorAvatar) {
        this.doctorAvatar = doctorAvatar;
        return this;
    }

    public String getDoctorAvatar() {
        return doctorAvatar;
    }

    public Answer2 setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public String getHospital() {
        return hospital;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Answer2 setQuestionId(String questionId) {
        this.questionId = questionId;
        return this;
    }

    public Answer2 setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public Answer2 setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getExtra() {
        return extra;
    }

    public Answer2 setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    /**
     * A null argument is ignored and the earlier summary kept: setSummary("a") followed by
     * setSummary(null) still leaves "a", so null cannot clear the field.
     */
    public Answer2 setSummary(String summary) {
        if (summary != null) {
            this.summary = summary;
        }
        return this;
    }

    /**
     * Replaces a null summary with "" and stores it, so this getter never returns null but does
     * modify the object on its first call.
     */
    public String getSummary() {
        if (summary == null) {
            summary = "";
        }
        return summary;
    }

    public boolean isSelected() {
        return selected;
    }

    private String iconUrl;
    private String info;
    private String hospitalId;
    /**
     * Kept apart from hospital; setting either one leaves the other unchanged.
     */
    private String hospitalName;
    /**
     * A numeric time held apart from the String createTime and the long timestamp; none of the
     * three setters updates the others.
     */
    private long creationTime;
    private String mediaType;
    private String mediaUrl;
    private int subCount;
    private String doctorAndHospitalId;
    /**
     * Separate from url and mediaUrl; setting one does not change the others.
     */
    private String localPath;

    /** The answerId is this answer's id. */
    public Answer2 setAnswerId(String answerId) {
        // Writes the same field as setId, so the later call wins: setId("1").setAnswerId("2")
        // leaves getId() returning "2".
        this.id = answerId;
        return this;
    }

    /**
     * Reads the shared id field, giving the same value as getId.
     */
    public String getAnswerId() {
        return id;
    }

    public Answer2 setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Answer2 setInfo(String info) {
        this.info = info;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public Answer2 setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public Answer2 setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public Answer2 setCreationTime(long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public Answer2 setMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public String getMediaType() {
        return mediaType;
    }

    public Answer2 setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
        return this;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public Answer2 setSubCount(int subCount) {
        this.subCount = subCount;
        return this;
    }

    public int getSubCount() {
        return subCount;
    }

    public Answer2 setDoctorAndHospitalId(String doctorAndHospitalId) {
        this.doctorAndHospitalId = doctorAndHospitalId;
        return this;
    }

    public String getDoctorAndHospitalId() {
        return doctorAndHospitalId;
    }

    public Answer2 setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    public String getLocalPath() {
        return localPath;
    }

    private boolean local;      // 尚未上传完成的本地回答(草稿)

    public Answer2 setLocal(boolean local) {
        this.local = local;
        return this;
    }

    public boolean isLocal() {
        return local;
    }

    /** State kept only on this device (the server sends none). */
    private int localStatus;

    /**
     * Returns 0 for an object that never had setLocalStatus called, since int fields start at
     * zero.
     */
    public int getLocalStatus() {
        return localStatus;
    }

    public Answer2 setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
        return this;
    }
}
