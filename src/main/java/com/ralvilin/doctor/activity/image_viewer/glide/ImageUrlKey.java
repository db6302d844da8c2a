/*
 * Holds a single image URL string, set once at construction.
 */
package com.ralvilin.doctor.activity.image_viewer.glide;

public class ImageUrlKey {

    String url;

    public ImageUrlKey(String url) {
        this.url = url;
    }
}
