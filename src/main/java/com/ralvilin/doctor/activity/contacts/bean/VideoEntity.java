/*
 * Holds one expert video, its doctor and hospital, and a playback position as plain fields, each
 * set through a chaining setter and read back through a getter where one is shown.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import java.io.Serializable;

/**
 * An expert video handed to and back from GSYVideoPlayerActivity ("videoEntity" extra): the video,
 * its doctor and the doctor's hospital, flattened from the video-info JSON, and the position (ms)
 * the player last reached. Setters return this so calls can be chained.
 */
public class VideoEntity implements Serializable {
    /**
     * Every field is a String or a primitive, so default Java serialization carries the whole
     * object with no custom handling.
     */
    private String id;
    private String name;
    private String rsurl;
    /**
     * Kept as the raw long it is given; nothing here converts or formats it.
     */
    private long createTime;
    private String iconurl;
    private int readCount;
    private String doctorId;
    private String doctorName;
    private String doctorIcon;
    private String doctorTitle;
    private String doctorHospitalId;
    private String doctorHospitalName;
    private String doctorDepts;     // 科室 JSON 数组
    private String doctorPhone;
    /**
     * Stays 0, the Java default for a long, until setPlayTime is called.
     */
    private long playTime;

    /**
     * Each setter from here stores its argument as given, with no null or range check, and returns
     * this. For example, new VideoEntity().setId(a).setName(b) yields one object with both fields
     * set.
     */
    public VideoEntity setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public VideoEntity setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public VideoEntity setRsurl(String rsurl) {
        this.rsurl = rsurl;
        return this;
    }

    public String getRsurl() {
        return rsurl;
    }

    public VideoEntity setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public VideoEntity setIconurl(String iconurl) {
        this.iconurl = iconurl;
        return this;
    }

    public VideoEntity setReadCount(int readCount) {
        this.readCount = readCount;
        return this;
    }

    public int getReadCount() {
        return readCount;
    }

    public VideoEntity setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public VideoEntity setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public VideoEntity setDoctorIcon(String doctorIcon) {
        this.doctorIcon = doctorIcon;
        return this;
    }

    public VideoEntity setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
        return this;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public VideoEntity setDoctorHospitalId(String doctorHospitalId) {
        this.doctorHospitalId = doctorHospitalId;
        return this;
    }

    public String getDoctorHospitalId() {
        return doctorHospitalId;
    }

    public VideoEntity setDoctorHospitalName(String doctorHospitalName) {
        this.doctorHospitalName = doctorHospitalName;
        return this;
    }

    public VideoEntity setDoctorDepts(String doctorDepts) {
        this.doctorDepts = doctorDepts;
        return this;
    }

    public VideoEntity setDoctorPhone(String doctorPhone) {
        this.doctorPhone = doctorPhone;
        return this;
    }

    /**
     * Unlike the other setters this one returns void, so it cannot sit inside a chain; call it on
     * its own. For example, setPlayTime(12000) records 12 seconds.
     */
    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public long getPlayTime() {
        return playTime;
    }
}
