package com.ralvilin.doctor.activity.main.bean;

import java.util.List;

/**
 * The home banner carousel: hidden unless isShow is set and images is not empty.
 */
public class BannerWrapper {
    public boolean isShow;
    public List<Banner> images;
}
