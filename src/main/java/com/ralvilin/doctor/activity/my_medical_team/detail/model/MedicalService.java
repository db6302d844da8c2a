package com.ralvilin.doctor.activity.my_medical_team.detail.model;

import java.io.Serializable;

/**
 * A service the medical team offers (such as online inquiry, type "O"): its id, name, the
 * description shown under it, the amount charged and the platform's rate taken from it (a
 * fraction, 0.2 for 20%).
 */
public class MedicalService implements Serializable {
    private String serviceId;
    private String type;
    private String name;
    private String desc;
    private String icon;
    private int amount;
    private float rate;

    public String getServiceId() {
        return serviceId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIcon() {
        return icon;
    }

    public int getAmount() {
        return amount;
    }

    public float getRate() {
        return rate;
    }
}
