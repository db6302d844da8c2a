package com.ralvilin.doctor.activity.consultation_info.view.dicom.model;

/**
 * Holds the dcm, jpg and thumbnail URL strings. Each setter returns this, so calls chain, as in
 * new UrlFormat().setDcmUrl(a).setJpgUrl(b).
 */
public class UrlFormat {
    private String dcmUrl;
    private String jpgUrl;
    private String thumbnailUrl;

    public UrlFormat setDcmUrl(String dcmUrl) {
        this.dcmUrl = dcmUrl;
        return this;
    }

    public String getDcmUrl() {
        return dcmUrl;
    }

    public UrlFormat setJpgUrl(String jpgUrl) {
        this.jpgUrl = jpgUrl;
        return this;
    }

    public String getJpgUrl() {
        return jpgUrl;
    }

    public UrlFormat setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
