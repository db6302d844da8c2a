package com.ralvilin.doctor.activity.media_check;

import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of media the picker may offer.
 */
public enum MediaType {
    IMAGE, VIDEO;

    public static Set<MediaType> ofAll() {
        return EnumSet.allOf(MediaType.class);
    }

    public static Set<MediaType> ofImage() {
        return EnumSet.of(IMAGE);
    }
}
