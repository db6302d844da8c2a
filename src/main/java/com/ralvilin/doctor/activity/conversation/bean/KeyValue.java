/*
 * A plain mutable pair of a string key and a string value, both null until set, with setters that
 * return this for chaining.
 */
package com.ralvilin.doctor.activity.conversation.bean;

public class KeyValue {
    private String key;
    private String value;

    public KeyValue setKey (String key) {
        this.key = key;
        return this;
    }

    public String getKey () {
        return this.key;
    }

    public KeyValue setValue (String value) {
        this.value = value;
        return this;
    }

    public String getValue () {
        return this.value;
    }
}
