package com.ralvilin.doctor.activity.video_player.player;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The renderer of one track type that a RendererBuilder found in a stream: its tracks' formats and
 * the stream's duration. Nothing is decoded, so the surface VideoPlayer sends is not drawn on.
 */
class TrackListRenderer extends TrackRenderer {

    private final List<MediaFormat> formats;
    private final long durationUs;

    TrackListRenderer(List<MediaFormat> formats, long durationUs) {
        this.formats = formats == null ? new ArrayList<MediaFormat>() : new ArrayList<>(formats);
        this.durationUs = durationUs;
    }

    @Override
    protected int getTrackCount() {
        return formats.size();
    }

    @Override
    protected MediaFormat getFormat(int track) {
        return formats.get(track);
    }

    /** Without tracks the renderer has nothing to play, so it does not set the duration. */
    @Override
    protected long getDurationUs() {
        return formats.isEmpty() ? UNKNOWN_TIME_US : durationUs;
    }
}
