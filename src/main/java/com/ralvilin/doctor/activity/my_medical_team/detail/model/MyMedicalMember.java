package com.ralvilin.doctor.activity.my_medical_team.detail.model;

import java.io.Serializable;

/**
 * A doctor of the medical team: id, name, avatar, title, hospital, and position in the team
 * ("1" for its creator).
 */
public class MyMedicalMember implements Serializable {
    public String doctorId;
    public String name;
    public String icon;
    public String title;
    public String hospitalName;
    public String position;
}
