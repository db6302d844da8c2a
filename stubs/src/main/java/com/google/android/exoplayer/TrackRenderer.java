// Stand-in for ExoPlayer r1's TrackRenderer (com.google.android.exoplayer): what the stand-in player
// asks of a renderer, namely its tracks, their formats and its duration. Nothing is rendered.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    public static final long UNKNOWN_TIME_US = -1;

    /** How many tracks the renderer offers. */
    protected int getTrackCount() {
        return 0;
    }

    protected MediaFormat getFormat(int track) {
        return null;
    }

    /** Duration in microseconds, or UNKNOWN_TIME_US. */
    protected long getDurationUs() {
        return UNKNOWN_TIME_US;
    }

    /** Messages sent with ExoPlayer.sendMessage (the surface, volume, ...); none are used here. */
    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
