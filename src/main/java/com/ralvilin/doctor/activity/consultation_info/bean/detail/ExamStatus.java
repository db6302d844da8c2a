/*
 * Plain data record with no logic of its own: each setter only assigns one field and hands back
 * the same instance, and each getter returns the stored value unchanged, so nothing checks ranges,
 * nulls or consistency between fields.
 */
package com.ralvilin.doctor.activity.consultation_info.bean.detail;

/**
 * Holder for an exam status entry. Each setter returns this for chaining. Booleans default to
 * false and type and recordTime default to 0 until set.
 */
public class ExamStatus {

    /**
     * Stored as a raw int, and no value is checked or mapped here, so any meaning of the number
     * lies with the callers.
     */
    private int type;
    private long recordTime;
    private boolean hasException;
    private String id;
    private String name;
    /**
     * Independent flag that is not derived from type or any other field.
     */
    private boolean showGroupTitle;

    public ExamStatus setType(int type) {
        this.type = type;
        return this;
    }

    public ExamStatus setRecordTime(long recordTime) {
        this.recordTime = recordTime;
        return this;
    }

    public ExamStatus setId(String id) {
        this.id = id;
        return this;
    }

    public ExamStatus setHasException(boolean hasException) {
        this.hasException = hasException;
        return this;
    }

    public String getId() {
        return id;
    }

    public ExamStatus setName(String name) {
        this.name = name;
        return this;
    }

    public ExamStatus setShowGroupTitle(boolean showGroupTitle) {
        this.showGroupTitle = showGroupTitle;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isHasException() {
        return hasException;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public boolean isShowGroupTitle() {
        return showGroupTitle;
    }
}
