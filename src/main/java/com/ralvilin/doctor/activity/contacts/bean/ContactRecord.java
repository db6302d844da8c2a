package com.ralvilin.doctor.activity.contacts.bean;

import java.io.Serializable;

/**
 * Serializable record with chainable setters. Every string starts null and is returned unchanged,
 * so callers must handle null. timestamp and count start at 0. No serialVersionUID is declared, so
 * the runtime derives one from the class shape. Adding, removing or retyping members changes it,
 * and instances serialised before the change then fail to read back.
 */
public class ContactRecord implements Serializable {
    private String title = null;
    private String detail = null;
    private String content = null;
    private String sender = null;
    private String label = null;
    private String tag = null;
    private String remark = null;
    private String image = null;
    private String url = null;
    private String extra = null;
    private String summary = null;
    private String source = null;
    private String note = null;
    /**
     * Stored and returned as given. This class applies no unit or range to it.
     */
    private long timestamp = 0;
    private int count = 0;

    public ContactRecord setCount(int count) {
        this.count = count;
        return this;
    }

    public ContactRecord setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public ContactRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ContactRecord setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    public ContactRecord setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public String getSender() {
        return sender;
    }

    public int getCount() {
        return count;
    }

    public ContactRecord setLabel(String label) {
        this.label = label;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ContactRecord setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public ContactRecord setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public ContactRecord setImage(String image) {
        this.image = image;
        return this;
    }

    public ContactRecord setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getExtra() {
        return extra;
    }

    public ContactRecord setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public String getImage() {
        return image;
    }

    public ContactRecord setSource(String source) {
        this.source = source;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ContactRecord setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public ContactRecord setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getSource() {
        return source;
    }

    public ContactRecord setNote(String note) {
        this.note = note;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public String getTag() {
        return tag;
    }

    public String getNote() {
        return note;
    }
}
