/*
 * Carries the details shown for one doctor as a Serializable fluent builder whose setters return
 * this. These cover identity, title, hospital, departments, counts, a stop window and a
 * consultation status. Most setters store their argument as given. setInfo alone substitutes a
 * placeholder when the text is null or empty: it reads the placeholder from the app's string
 * resources through the App singleton and falls back to a literal if that lookup throws. Getters
 * return the stored fields unchanged.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.app.App;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives the stream id from the class structure.
 * Adding or removing fields changes that id, and data serialized earlier no longer matches.
 */
public class DoctorDetailBuilder implements Serializable {
    private String id;
    private String name;
    private String avatar;
    private String title;
    private String phone;
    private String depts;
    private String hospitalName;
    private boolean expert = false;
    private boolean friend = false;
    private String hospitalId;
    private String info;
    /**
     * twoWayConsultationCount, joinConsultation and the stop times are primitives that read 0
     * until set.
     */
    private int twoWayConsultationCount;
    /**
     * 0 until setVideoCount is called.
     */
    private int videoCount = 0;
    /**
     * stopStartTime can be set but has no getter here; only getStopEndTime exposes the window.
     */
    private long stopStartTime;
    private long stopEndTime;
    private int joinConsultation;//参与会诊次数
    /**
     * videos and diseases are kept as raw strings with no parsing, unlike the list form in
     * DoctorInfoBean.
     */
    private String videos;
    private String diseases;
    private String consultationStatus;//状态

    public DoctorDetailBuilder setTwoWayConsultationCount(int twoWayConsultationCount) {
        this.twoWayConsultationCount = twoWayConsultationCount;
        return this;
    }

    public DoctorDetailBuilder setStopStartTime(long stopStartTime) {
        this.stopStartTime = stopStartTime;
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

    public int getTwoWayConsultationCount() {
        return twoWayConsultationCount;
    }

    public DoctorDetailBuilder setVideoCount(int videoCount) {
        this.videoCount = videoCount;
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

    public DoctorDetailBuilder setDepts(String depts) {
        this.depts = depts;
        return this;
    }

    public String getName() {
        return name;
    }

    public DoctorDetailBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getAvatar() {

        return avatar;
    }

    public DoctorDetailBuilder setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DoctorDetailBuilder setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public String getDepts() {
        return depts;
    }

    public DoctorDetailBuilder setInfo(String info) {
        // Only a null or zero-length info triggers the placeholder. Whitespace such as " " has
        // length 1 and is kept as given.
        if (info != null && info.length() > 0) {
            this.info = info;
        } else {
            try {
                // Any exception from the singleton or the resource read is caught, and the
                // hard-coded literal is stored instead, so setInfo never propagates an exception
                // for empty input.
                this.info = App.getInstance().getString(R.string.txt_not_have);
            } catch (Exception exception) {
                this.info = "暂无";
            }
        }
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public DoctorDetailBuilder setDiseases(String diseases) {
        this.diseases = diseases;
        return this;
    }

    public String getHospitalId() {

        return hospitalId;
    }

    public DoctorDetailBuilder setVideos(String videos) {
        this.videos = videos;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public DoctorDetailBuilder setConsultationStatus(String consultationStatus) {
        this.consultationStatus = consultationStatus;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public String getDiseases() {
        return diseases;
    }

    public int getJoinConsultation() {
        return joinConsultation;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public String getVideos() {
        return videos;
    }

    public long getStopEndTime() {
        return stopEndTime;
    }

    public String getConsultationStatus() {
        return consultationStatus;
    }
}
