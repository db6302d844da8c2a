package com.ralvilin.doctor.activity.main.bean;

/**
 * One home-page announcement as the server sends it (the same entries AnnouncementCache stores):
 * link is "consultation_detail" or "wechat", times are epoch milliseconds, and the lowest
 * priority value is shown first.
 */
public class Announcement {
    public long id;
    public String content;
    public String link;
    public String consultationId;
    public long fromTime;
    public long toTime;
    public boolean closeable;
    public boolean closed;
    public int priority;
}
