package com.ralvilin.doctor.activity.discovery.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Question model with chainable setters. Unlike Answer2, every setter here returns this.
 */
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
     * Stores the given list reference as is, so later changes through either reference are seen by
     * both.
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
     * Never returns null. An empty ArrayList is created on first access and kept, so answers added
     * to the returned list stay on this question.
     */
    public List<Answer2> getAnswers() {
        if (answers == null) {
            answers = new ArrayList<>();
        }
        return answers;
    }

    /**
     * Never returns null. Null becomes "" and is stored, so an extra of null passed to setExtra
     * reads back as "".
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
     * Null is stored as given here; getSummary then turns it into "" on read.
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
}
