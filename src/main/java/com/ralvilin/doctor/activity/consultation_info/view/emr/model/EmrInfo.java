package com.ralvilin.doctor.activity.consultation_info.view.emr.model;

/**
 * Plain holder for one record entry. Every setter returns this, so fields can be set in one
 * chained expression. Unset strings read back as null and count as 0.
 */
public class EmrInfo {

    private String title;

    private String content;

    private String doctor;

    private int count;

    private String remark;

    public EmrInfo setCount(int count) {
        this.count = count;
        return this;
    }

    public EmrInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public EmrInfo setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    public EmrInfo setDoctor(String doctor) {
        this.doctor = doctor;
        return this;
    }

    public String getDoctor() {
        return doctor;
    }

    public int getCount() {
        return count;
    }

    public EmrInfo setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getRemark() {
        return remark;
    }

}
