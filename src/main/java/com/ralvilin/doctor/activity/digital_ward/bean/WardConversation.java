package com.ralvilin.doctor.activity.digital_ward.bean;

import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;

import java.io.Serializable;
import java.util.List;

/**
 * The doctors' group of a ward patient: the IM team id, its doctors and whether any doctor other
 * than the current one is in it.
 */
public class WardConversation implements Serializable {
    public String teamId;
    public List<DoctorInfoBean> doctors;
    public boolean hasOtherDoctor;
}
