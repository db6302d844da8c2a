package com.ralvilin.doctor.activity.discovery.bean;

import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;

import java.io.Serializable;
import java.util.List;

/**
 * An expert video as the server's video JSON gives it (read with Gson): its name, cover, creation
 * time and play count, the doctor who made it and its labels. playTime is the position (ms) the
 * player last reached, handed back from the player screen.
 */
public class Video implements Serializable {

    public String name;
    public String iconurl;
    /** Milliseconds since the epoch, as text. */
    public String createTime;
    public int readCount;
    public DoctorInfoBean doctor;
    public List<DoctorInfoBean.BaseInfo> labels;
    public long playTime;
}
