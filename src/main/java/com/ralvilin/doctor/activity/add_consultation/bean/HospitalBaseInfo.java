/*
 * Plain public fields for a hospital's id, name and icon, with no behaviour.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

public class HospitalBaseInfo {
    /**
     * 医院id
     */
    public String hospitalId;
    /**
     * 医院名称
     */
    public String hospitalName;
    /**
     * 医院头像
     */
    public String hospitalIcon;
}
