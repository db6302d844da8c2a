package com.ralvilin.doctor.activity.video_player.player;

/**
 * The license side of a protected SmoothStreaming stream, whose manifest carries the license
 * server in its protection header. The player has no DRM session of its own, so
 * SmoothStreamingRendererBuilder reports protected streams as an UnsupportedDrmException.
 */
public class SmoothStreamingDrmCallback {

    @Override
    public String toString() {
        return "the license server named in the manifest";
    }
}
