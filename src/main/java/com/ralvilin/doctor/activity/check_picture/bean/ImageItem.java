/*
 * Describes one grid entry: a media file path, its size in bytes (0 until set), and a thumb string
 * that the grid adapter treats as marking a video when it equals "video".
 */
package com.ralvilin.doctor.activity.check_picture.bean;

public class ImageItem {
    private String path;
    private long size = 0;
    private String thumb;

    /**
     * setSize and setPath return this so they can be chained.
     */
    public ImageItem setSize(long size) {
        this.size = size;
        return this;
    }

    public ImageItem setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumb() {
        return thumb;
    }
}
