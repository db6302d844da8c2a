package com.ralvilin.doctor.activity.main.bean;

/**
 * One business tile of the home page. redirectTo is "H5" (open redirectUrl) or "NATIVE" (open the
 * screen named by type: "PATIENT_AREA", "PATIENT" or "CONSULTATION").
 */
public class Business {
    public String imageUrl;
    public String name;
    public String redirectTo;
    public String redirectUrl;
    public String type;
}
