/*
 * Holds one diagnosis form entry for a patient: its phase, a reply id, an int status, and the
 * evaluation and suggestion texts. All of them are read and written through plain accessors.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Record
 * 患者诊断表实体类
 */
public class Record implements Serializable {
    private String evaluation;
    private String phase;
    private int replyId;
    /**
     * Status is a bare int with no constants here, unlike Group, which names 0 and 1 for its own
     * status field.
     */
    private int status;
    private String suggestion;

    public String getEvaluation() {
        return this.evaluation;
    }

    public String getPhase() {
        return this.phase;
    }

    public int getReplyId() {
        return this.replyId;
    }

    public int getStatus() {
        return this.status;
    }

    public String getSuggestion() {
        return this.suggestion;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public void setReplyId(int replyId) {
        this.replyId = replyId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }
}
