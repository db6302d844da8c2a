package com.ralvilin.doctor.activity.consultation_info.bean.detail;

/**
 * Holder for an exam status entry. Each setter returns this for chaining. Booleans default to
 * false and priority and updatedAt default to 0 until set.
 */
public class ExamStatus {

    private int priority;
    private long updatedAt;
    private boolean read;
    private String name;
    private String code;
    private boolean archived;

    public ExamStatus setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ExamStatus setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public ExamStatus setName(String name) {
        this.name = name;
        return this;
    }

    public ExamStatus setRead(boolean read) {
        this.read = read;
        return this;
    }

    public String getName() {
        return name;
    }

    public ExamStatus setCode(String code) {
        this.code = code;
        return this;
    }

    public ExamStatus setArchived(boolean archived) {
        this.archived = archived;
        return this;
    }

    public String getCode() {
        return code;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRead() {
        return read;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public boolean isArchived() {
        return archived;
    }
}
