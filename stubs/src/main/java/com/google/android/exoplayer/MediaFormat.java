// Stand-in for ExoPlayer r1's MediaFormat (com.google.android.exoplayer): a track's description.
package com.google.android.exoplayer;

/**
 * Unlike ExoPlayer's MediaFormat, this stub overrides neither equals nor hashCode, so two formats
 * with the same field values compare unequal and hash differently.
 */
public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final long durationUs;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public final boolean adaptive;

    public MediaFormat(String trackId, String mimeType, int bitrate, long durationUs, int width, int height,
                       int channelCount, int sampleRate, String language, boolean adaptive) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.adaptive = adaptive;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate, long durationUs,
                                                int width, int height) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, width, height, NO_VALUE, NO_VALUE, null, false);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate, long durationUs,
                                                int channelCount, int sampleRate, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE, channelCount, sampleRate,
                language, false);
    }

    @Override
    public String toString() {
        return "MediaFormat(" + trackId + ", " + mimeType + ", " + bitrate + ", " + width + "x" + height + ", "
                + channelCount + "ch, " + sampleRate + "Hz, " + language + ", " + durationUs + "us)";
    }
}
