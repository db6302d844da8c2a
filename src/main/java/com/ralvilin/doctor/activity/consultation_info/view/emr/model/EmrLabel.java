package com.ralvilin.doctor.activity.consultation_info.view.emr.model;

/**
 * Code, name and value triple. Setters return this for chaining, and any field left unset reads
 * back as null.
 */
public class EmrLabel {

    private String code;

    private String name;

    private String value;

    public EmrLabel setCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return code;
    }

    public EmrLabel setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public EmrLabel setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

}
