package com.ralvilin.doctor.activity.main.bean;

/**
 * Bean for one schedule entry. Each setter returns this so calls chain, e.g. new
 * ScheduleItem().setTitle(t).setStart(s).setEnd(e). timestamp, start and end stay 0 until set.
 */
public class ScheduleItem {
    private boolean selected;
    private String title;
    private String note;
    private String extra;
    private long timestamp = 0;
    private long start = 0;
    private long end = 0;
    private boolean pinned;

    public long getTimestamp() {
        return timestamp;
    }

    public ScheduleItem setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public ScheduleItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public ScheduleItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public ScheduleItem setStart(long start) {
        this.start = start;
        return this;
    }

    public ScheduleItem setNote(String note) {
        this.note = note;
        return this;
    }

    public ScheduleItem setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public long getEnd() {
        return end;
    }

    public ScheduleItem setEnd(long end) {
        this.end = end;
        return this;
    }

    public ScheduleItem setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getNote() {
        return note;
    }

    public String getExtra() {
        return extra;
    }
}
