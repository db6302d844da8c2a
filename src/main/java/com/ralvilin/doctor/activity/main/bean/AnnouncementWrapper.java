package com.ralvilin.doctor.activity.main.bean;

import java.util.List;

/**
 * The announcement bar's data: the "announcementList" of the announcement answer.
 */
public class AnnouncementWrapper {
    public List<Announcement> announcementList;
}
