package com.ralvilin.doctor.activity.main.bean;

import java.util.List;

/**
 * The home page's business tiles (up to four are shown): hidden unless isShow is set and modules
 * is not empty.
 */
public class BusinessWrapper {
    public boolean isShow;
    public List<Business> modules;
}
