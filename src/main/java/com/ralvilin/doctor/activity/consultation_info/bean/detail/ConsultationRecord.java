package com.ralvilin.doctor.activity.consultation_info.bean.detail;

import java.util.List;

/**
 * Holder for one consultation entry. Every setter returns this so fields can be set in one chain.
 * The adviceNames list is stored and returned as the same reference, never copied.
 */
public class ConsultationRecord {

    private long beginTime;
    private String remark;
    private List<String> adviceNames;
    private boolean ended;
    private long endTime;

    public long getBeginTime() {
        return beginTime;
    }

    public ConsultationRecord setBeginTime(long beginTime) {
        this.beginTime = beginTime;
        return this;
    }

    public ConsultationRecord setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public ConsultationRecord setAdviceNames(List<String> adviceNames) {
        this.adviceNames = adviceNames;
        return this;
    }

    public ConsultationRecord setEnded(boolean ended) {
        this.ended = ended;
        return this;
    }

    public long getEndTime() {
        return endTime;
    }

    public ConsultationRecord setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public List<String> getAdviceNames() {
        return adviceNames;
    }

    public boolean isEnded() {
        return ended;
    }

    public String getRemark() {
        return remark;
    }
}
