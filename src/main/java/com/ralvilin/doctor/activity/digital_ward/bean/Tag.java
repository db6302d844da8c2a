package com.ralvilin.doctor.activity.digital_ward.bean;

import java.io.Serializable;

/**
 * A patient label: its server id and its name. New labels typed by the doctor get a placeholder
 * id until the server assigns one. toString is the value form "id:name", so two label lists
 * compare equal by toString when they hold the same labels in the same order.
 */
public class Tag implements Serializable {
    public String id;
    public String name;

    public Tag() {
    }

    public Tag(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
