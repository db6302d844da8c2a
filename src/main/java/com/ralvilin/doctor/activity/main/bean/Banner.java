package com.ralvilin.doctor.activity.main.bean;

/**
 * One banner image; it is shown only between startTime and endTime (epoch milliseconds), and a tap
 * opens redirectUrl when needRedirect is set.
 */
public class Banner {
    public long startTime;
    public long endTime;
    public String imageUrl;
    public boolean needRedirect;
    public String redirectUrl;
}
