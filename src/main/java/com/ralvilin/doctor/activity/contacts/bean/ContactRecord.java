/*
 * Holds one video entry together with the doctor and hospital it belongs to, plus a creation time
 * and a read count. Instances are filled by chaining setters, each of which stores its argument
 * and returns the same object. They are read back through plain getters with no conversion.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import java.io.Serializable;

/**
 * Serializable record with chainable setters. Every string starts null and is returned unchanged,
 * so callers must handle null. createTime and readCount start at 0. No serialVersionUID is
 * declared, so the runtime derives one from the class shape. Adding, removing or retyping members
 * changes it, and instances serialised before the change then fail to read back.
 */
public class ContactRecord implements Serializable {
    /**
     * The id fields here and below are independent strings. Nothing in this class links videoId to
     * doctorId or hospitalId, so they match only if the caller sets them together.
     */
    private String videoId = null;
    private String doctorId = null;
    private String videoUrl = null;
    private String iconUrl = null;
    private String name = null;
    /**
     * Stored and returned as one string, with no parsing or splitting.
     */
    private String depts = null;
    private String hospitalName = null;
    private String doctorIcon = null;
    private String doctorTitle = null;
    private String doctorName = null;
    private String doctorPhone = null;
    private String hospitalId = null;
    private String shareUrl = null;
    /**
     * setCreateTime stores the value unchanged, so the unit is whatever the caller supplies.
     */
    private long createTime = 0;
    private int readCount = 0;

    /**
     * Replaces the count rather than adding to it. A record at 4 that gets setReadCount(5) holds
     * 5, and a later setReadCount(1) drops it to 1.
     */
    public ContactRecord setReadCount(int readCount) {
        this.readCount = readCount;
        return this;
    }

    public ContactRecord setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    /**
     * No validation here or in the other setters: null and empty values are stored as they are.
     */
    public ContactRecord setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public ContactRecord setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public ContactRecord setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getReadCount() {
        return readCount;
    }

    public ContactRecord setName(String name) {
        this.name = name;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public ContactRecord setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public ContactRecord setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public ContactRecord setDoctorIcon(String doctorIcon) {
        this.doctorIcon = doctorIcon;
        return this;
    }

    public ContactRecord setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public ContactRecord setDoctorPhone(String doctorPhone) {
        this.doctorPhone = doctorPhone;
        return this;
    }

    public String getDoctorIcon() {
        return doctorIcon;
    }

    public ContactRecord setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public ContactRecord setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public String getDoctorPhone() {
        return doctorPhone;
    }

    public ContactRecord setDepts(String depts) {
        this.depts = depts;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public ContactRecord setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getDepts() {
        return depts;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
