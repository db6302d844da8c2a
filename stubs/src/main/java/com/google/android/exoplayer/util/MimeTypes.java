// Stand-in for ExoPlayer r1's MimeTypes (com.google.android.exoplayer).
package com.google.android.exoplayer.util;

public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * Null or slashless types give false here; the library throws.
     */
    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }
}
