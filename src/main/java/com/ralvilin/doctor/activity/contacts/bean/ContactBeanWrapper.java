/*
 * Groups a doctor's own info, a video count and two lists of DoctorInfoBean entries into one
 * Serializable holder with public fields and no logic.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import java.io.Serializable;
import java.util.List;

public class ContactBeanWrapper implements Serializable {
    private static final long serialVersionUID = 6793655400609039074L;

    /**
     * 医生信息
     */
    public DoctorInfoBean doctorInfo;

    public int doctorVideoNum;
    /**
     * 会诊的医生集合
     */
    public List<DoctorInfoBean> doctors;
    /**
     * 好友、常用联系人集合
     */
    public List<DoctorInfoBean> friends;
}
