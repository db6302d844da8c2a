/*
 * Holds a doctor's profile page data: text fields, counts, two flags and a pair of stop times,
 * each with a chainable setter. Fields such as depts, diseases and videos are stored as raw
 * strings and are not parsed here. setInfo is the only setter with logic: it replaces null or
 * empty text with a placeholder taken from app string resources, and falls back to a hardcoded
 * literal if that lookup throws. The class implements Serializable with a fixed serialVersionUID,
 * so instances can be written with Java serialization.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.app.App;

import java.io.Serializable;

public class DoctorPageEntity implements Serializable {
    private String depts;
    private String diseases;
    private String hospitalId;
    private String hospitalName;
    private String icon;
    private String id;
    private String info;
    private String name;
    private String phone;
    private String title;
    private String videos;
    private String doctorConsultationStatus;

    /**
     * The three counts default to 0 when the matching setter is never called.
     */
    private int joinConsultation;
    private int twoWayConsultationCount;
    private int videoCount;

    /**
     * The boolean getters are isExpert and isFriend, and their setters are setExpert and
     * setFriend, so the "is" prefix is dropped on the setter side.
     */
    private boolean isExpert;
    private boolean isFriend;


    /**
     * Both values default to 0 and are stored as given. Nothing here checks that stopStartTime
     * comes before stopEndTime.
     */
    private long stopStartTime;
    private long stopEndTime;

    public DoctorPageEntity setDiseases(String diseases) {
        this.diseases = diseases;
        return this;
    }

    public DoctorPageEntity setStopEndTime(long stopEndTime) {
        this.stopEndTime = stopEndTime;
        return this;
    }

    public DoctorPageEntity setStopStartTime(long stopStartTime) {
        this.stopStartTime = stopStartTime;
        return this;
    }

    public DoctorPageEntity setDoctorConsultationStatus(String doctorConsultationStatus) {
        this.doctorConsultationStatus = doctorConsultationStatus;
        return this;
    }

    public DoctorPageEntity setExpert(boolean expert) {
        isExpert = expert;
        return this;
    }

    public DoctorPageEntity setFriend(boolean friend) {
        isFriend = friend;
        return this;
    }

    public DoctorPageEntity setTwoWayConsultationCount(int twoWayConsultationCount) {
        this.twoWayConsultationCount = twoWayConsultationCount;
        return this;
    }

    public DoctorPageEntity setVideoCount(int videoCount) {
        this.videoCount = videoCount;
        return this;
    }

    public DoctorPageEntity setJoinConsultation(int joinConsultation) {
        this.joinConsultation = joinConsultation;
        return this;
    }

    public DoctorPageEntity setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public DoctorPageEntity setDepts(String depts) {
        this.depts = depts;
        return this;
    }

    public DoctorPageEntity setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public DoctorPageEntity setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public DoctorPageEntity setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Declared explicitly so that Java serialization does not compute an id from the class shape.
     * Field changes that stay compatible then keep existing serialized data readable.
     */
    private static final long serialVersionUID = -5923322157922944258L;

    public int getTwoWayConsultationCount() {
        return twoWayConsultationCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public boolean isExpert() {
        return isExpert;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public int getJoinConsultation() {
        return joinConsultation;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getDepts() {
        return depts;
    }

    public String getDiseases() {
        return diseases;
    }

    public String getDoctorConsultationStatus() {
        return doctorConsultationStatus;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public long getStopEndTime() {
        return stopEndTime;
    }

    public long getStopStartTime() {
        return stopStartTime;
    }

    public String getTitle() {
        return title;
    }

    public String getVideos() {
        return videos;
    }

    /**
     * Unlike the other setters, this one normalizes its input. After any call, getInfo returns
     * non-empty text, but before the first call it returns null.
     */
    public DoctorPageEntity setInfo(String info) {
        // length() <= 0 only catches the empty string. Whitespace-only text such as " " is kept as
        // it is.
        if(info==null||info.length()<=0){
            try {
                // Any exception from getting the context or the string drops to the literal
                // fallback, so setInfo itself does not throw here.
                info = App.getContext().getString(R.string.txt_not_have);
            }catch (Exception e){
                // This hardcoded placeholder is used only when the resource lookup failed.
                info="暂无";
            }
        }
        this.info = info;
        return this;
    }

    public DoctorPageEntity setName(String name) {
        this.name = name;
        return this;
    }

    public DoctorPageEntity setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public DoctorPageEntity setTitle(String title) {
        this.title = title;
        return this;
    }

    public DoctorPageEntity setVideos(String videos) {
        this.videos = videos;
        return this;
    }
}
