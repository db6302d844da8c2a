/*
 * Carries one schedule entry: text content, an optional link and consultation id, a time window
 * held as two long values, and flags for whether it may be closed and whether it has been. No
 * setter checks its input, so any pair of times is stored exactly as given, including fromTime
 * greater than toTime.
 */
package com.ralvilin.doctor.activity.main.bean;

/**
 * Bean for one announcement. Each setter returns this so calls chain, e.g. new
 * ScheduleItem().setContent(c).setFromTime(f).setToTime(t). id, fromTime and toTime stay 0 until
 * set.
 */
public class ScheduleItem {
    /**
     * closeable and closed are set independently, and setClosed does not consult closeable.
     */
    private boolean closeable;
    /**
     * The String fields stay null until their setters run.
     */
    private String content;
    private String link;
    private String consultationId;
    private long id = 0;
    private long fromTime = 0;
    private long toTime = 0;
    private boolean closed;

    public long getId() {
        return id;
    }

    public ScheduleItem setId(long id) {
        this.id = id;
        return this;
    }

    public ScheduleItem setContent(String content) {
        this.content = content;
        return this;
    }

    public ScheduleItem setCloseable(boolean closeable) {
        this.closeable = closeable;
        return this;
    }

    public ScheduleItem setFromTime(long fromTime) {
        this.fromTime = fromTime;
        return this;
    }

    public ScheduleItem setLink(String link) {
        this.link = link;
        return this;
    }

    public ScheduleItem setClosed(boolean closed) {
        this.closed = closed;
        return this;
    }

    public String getContent() {
        return content;
    }

    public long getToTime() {
        return toTime;
    }

    public ScheduleItem setToTime(long toTime) {
        this.toTime = toTime;
        return this;
    }

    public ScheduleItem setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getLink() {
        return link;
    }

    public String getConsultationId() {
        return consultationId;
    }
}
