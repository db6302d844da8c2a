package com.ralvilin.doctor.activity.digital_ward.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One week of vital signs: the seven days ("yyyy-MM-dd") and the pulse and temperature readings
 * taken on them.
 */
public class VitalSign implements Serializable {
    public String[] date;
    public List<MultiBean> pulses;
    public List<MultiBean> temperatures;
}
