package com.ralvilin.doctor.utils.laboratory;

/**
 * One laboratory plugin of the Discovery tab: a web app the server lists.
 */
public class LaboratoryItem {

    private String id;
    private String name;
    private String iconUrl;
    private String url;
    private boolean showRedPoint;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShowRedPoint() {
        return showRedPoint;
    }
}
