package com.ralvilin.doctor.activity.consultation_info.bean.detail;

import java.util.List;

/**
 * Holder for one consultation entry. Every setter returns this so fields can be set in one chain.
 * The tags list is stored and returned as the same reference, never copied.
 */
public class ConsultationRecord {

    private long timestamp;
    private String remark;
    private List<String> tags;
    private boolean urgent;
    private long duration;

    public long getTimestamp() {
        return timestamp;
    }

    public ConsultationRecord setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public ConsultationRecord setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public ConsultationRecord setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public ConsultationRecord setUrgent(boolean urgent) {
        this.urgent = urgent;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public ConsultationRecord setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public List<String> getTags() {
        return tags;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public String getRemark() {
        return remark;
    }
}
