/*
 * Mutable data holder for one question, keeping its answers list and device-only state next to the
 * fields it gets from elsewhere. Every setter returns this, so an object is built by chaining,
 * such as new Question2().setId("3").setTitle("t"). setId/getId and setQuestionId/getQuestionId
 * share one id field. getAnswers, getExtra, getSummary and getFirstAnswers each replace a null
 * field with an empty list or string and keep it, so reading them never yields null but changes
 * the object.
 */
package com.ralvilin.doctor.activity.discovery.model;

import java.util.ArrayList;
import java.util.List;

public class Question2 {
    private String id;
    private String summary;
    private String url;
    private String title;
    private String extra;
    private int index;
    private String content;     // 文字
    private String imageUrl;    // 图片
    private String createTime;  // 创建时间
    private String updateTime;  // 更新时间
    private String doctorId;
    private String doctorName;
    private String doctorAvatar;
    private long timestamp;     // 时间戳
    /**
     * Holds the list that setAnswers received, uncopied, so the caller and this object share it.
     */
    private List<Answer2> answers;
    private String hospital;    // 医生所在的医院
    private int count;

    public Question2 setIndex(int index) {
        this.index = index;
        return this;
    }

    public Question2 setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Question2 setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Stores the caller's list by reference, so later edits to it show through getAnswers; passing
     * null makes the next getAnswers build a fresh empty list.
     */
    public Question2 setAnswers(List<Answer2> answers) {
        this.answers = answers;
        return this;
    }

    public String getId() {
        return id;
    }

    public Question2 setCount(int count) {
        this.count = count;
        return this;
    }

    public Question2 setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    public Question2 setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Question2 setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Question2 setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public Question2 setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public Question2 setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public Question2 setDoctorAvatar(String doctorAvatar) {
        this.doctorAvatar = doctorAvatar;
        return this;
    }

    public String getDoctorAvatar() {
        return doctorAvatar;
    }

    public Question2 setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public String getHospital() {
        return hospital;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Question2 setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public Question2 setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the stored list itself, so adding an Answer2 to the result adds it to the question;
     * on a question with no list the first call creates an empty ArrayList and keeps it.
     */
    public List<Answer2> getAnswers() {
        if (answers == null) {
            answers = new ArrayList<>();
        }
        return answers;
    }

    /**
     * Turns a null extra into "" and saves it, unlike Answer2.getExtra, which returns null as
     * stored.
     */
    public String getExtra() {
        if (extra == null) {
            extra = "";
        }
        return extra;
    }

    public Question2 setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    /**
     * Accepts null and overwrites the summary with it, unlike Answer2.setSummary, which ignores
     * null; getSummary then reports "".
     */
    public Question2 setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public String getSummary() {
        if (summary == null) {
            summary = "";
        }
        return summary;
    }

    private String rsId;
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
    private int subCount;
    private String doctorAndHospitalId;
    /**
     * A String kept apart from the answers list; updating either one does not update the other.
     */
    private String firstAnswers;

    /** The questionId is this question's id. */
    public Question2 setQuestionId(String questionId) {
        // Writes the same id field as setId, so whichever of the two runs later wins.
        this.id = questionId;
        return this;
    }

    public String getQuestionId() {
        return id;
    }

    public Question2 setRsId(String rsId) {
        this.rsId = rsId;
        return this;
    }

    public String getRsId() {
        return rsId;
    }

    public Question2 setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Question2 setInfo(String info) {
        this.info = info;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public Question2 setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public Question2 setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public Question2 setCreationTime(long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public Question2 setMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public String getMediaType() {
        return mediaType;
    }

    public Question2 setSubCount(int subCount) {
        this.subCount = subCount;
        return this;
    }

    public int getSubCount() {
        return subCount;
    }

    public Question2 setDoctorAndHospitalId(String doctorAndHospitalId) {
        this.doctorAndHospitalId = doctorAndHospitalId;
        return this;
    }

    public String getDoctorAndHospitalId() {
        return doctorAndHospitalId;
    }

    /**
     * Stores null as given; getFirstAnswers turns it into "" on the next read.
     */
    public Question2 setFirstAnswers(String firstAnswers) {
        this.firstAnswers = firstAnswers;
        return this;
    }

    /**
     * The comma-joined ids of the answers shown under the question. Never returns null: a question
     * without answers gives "", which splits into one id that matches no answer.
     */
    public String getFirstAnswers() {
        if (firstAnswers == null) {
            firstAnswers = "";
        }
        return firstAnswers;
    }

    private String localPath;   // 下载到本地的语音文件路径

    public Question2 setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    public String getLocalPath() {
        return localPath;
    }

    /** State kept only on this device (the server sends none). */
    private int localStatus;

    /**
     * Reads 0 until setLocalStatus is called, since int fields start at zero.
     */
    public int getLocalStatus() {
        return localStatus;
    }

    public Question2 setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
        return this;
    }
}
