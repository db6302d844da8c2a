package com.ralvilin.doctor.activity.digital_ward.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One row of the in-patient record, shared by its tabs: a lab result (names, reference range,
 * quantitative value, qualitative flag "h"/"l", check time, whether earlier values can be
 * compared), an imaging report (name, findings, conclusion, uploaded images) or a vital-sign
 * reading (record date, value, time of day "HH:mm").
 */
public class MultiBean implements Serializable {
    public String chineseName;
    public String englishName;
    public String reference;
    public String quantitativeResult;
    public String qualitativeResult;
    public long checkingTime;
    public boolean canCompare;

    public String name;
    public String seeinfo;
    public String result;
    public boolean isUpload;
    public List<String> thumbnails;

    public long recordDate;
    public String figure;
    public String point;
}
