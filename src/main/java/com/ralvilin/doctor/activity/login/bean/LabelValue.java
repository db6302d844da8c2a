/*
 * Label/value pair whose setters return this so calls can be chained; only the label can be read
 * back.
 */
package com.ralvilin.doctor.activity.login.bean;

public class LabelValue {

    private String value;
    private String label;

    public LabelValue setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLabel() {
        return this.label;
    }

    public LabelValue setValue(String value) {
        this.value = value;
        return this;
    }

}
