package com.ralvilin.doctor.activity.video_player.player;

/**
 * What a protected DASH stream's license request names: the content and its provider. The player
 * has no DRM session of its own, so DashRendererBuilder reports protected streams with these names
 * as an UnsupportedDrmException.
 */
public class DashDrmCallback {

    final String contentId;
    final String provider;

    public DashDrmCallback(String contentId, String provider) {
        this.contentId = contentId;
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "content " + contentId + " of " + provider;
    }
}
