/*
 * Title, subtitle and start/end time value with setters that return this so calls can be chained.
 */
package com.ralvilin.doctor.activity.login.bean;

public class TitledTimeRange {

    private String title;
    private String subtitle;
    /**
     * Both times read as 0 until they are set.
     */
    private long startTime = 0;
    private long endTime = 0;


    public TitledTimeRange setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public TitledTimeRange setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        // Null or empty title reads as "", so callers never get null; e.g. after setTitle(null),
        // getTitle() returns "".
        return title == null || title.length() == 0 ? "" : title;
    }

    public TitledTimeRange setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public TitledTimeRange setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public String getSubtitle() {
        // Same null-to-empty rule as getTitle.
        return subtitle == null || subtitle.length() == 0 ? "" : subtitle;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
