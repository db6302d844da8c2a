/*
 * Resolves the client manifest's address, reads it as text with the inherited helpers, and builds
 * track lists from each StreamIndex and its QualityLevel children. The stream's Type chooses the
 * list, and its Language goes to audio and text tracks. The checks run in order: a missing
 * SmoothStreamingMedia root fails as an IOException, then any ProtectionHeader fails as
 * UnsupportedDrmException, and only then is the duration read, once, and set on every format.
 */
package com.ralvilin.doctor.activity.video_player.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

import java.io.IOException;
import java.util.List;

/**
 * Renderers for a SmoothStreaming stream. The client manifest ("<url>/Manifest") gives the video,
 * audio and text tracks (one per quality level, with its bitrate, size, channels, sampling rate
 * and language) and the duration in its time scale. A protected stream can't be played here and
 * is reported as an UnsupportedDrmException.
 */
public class SmoothStreamingRendererBuilder extends AsyncRendererBuilder {

    /**
     * SmoothStreaming times default to units of 100 ns, ten million per second.
     */
    private static final long DEFAULT_TIME_SCALE = 10000000L;

    private final String url;
    private final SmoothStreamingDrmCallback drmCallback;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
                                          SmoothStreamingDrmCallback drmCallback) {
        super(context, userAgent);
        this.url = url;
        this.drmCallback = drmCallback;
    }

    /**
     * Without a callback, a protected stream is reported with REASON_UNSUPPORTED_SCHEME.
     */
    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url) {
        this(context, userAgent, url, null);
    }

    @Override
    TrackRenderer[] build(VideoPlayer player) throws Exception {
        // The suffix test ignores case, so an address already ending in "/Manifest" or "/manifest"
        // is kept, while "video.ism" becomes "video.ism/Manifest".
        String manifestUrl = url.toLowerCase(java.util.Locale.US).endsWith("/manifest") ? url : url + "/Manifest";
        String manifest = readText(player, Uri.parse(manifestUrl));
        List<String> media = elements(manifest, "SmoothStreamingMedia");
        if (media.isEmpty()) {
            throw new IOException("Not a SmoothStreaming manifest: " + manifestUrl);
        }
        // The callback changes only the reason and the message, which carries its string form; a
        // manifest with a protection header is never played.
        if (manifest.contains("<ProtectionHeader")) {
            throw drmCallback == null ? new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
                    : new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR,
                    new Exception("No DRM session for " + drmCallback));
        }
        String mediaTag = openingTag(media.get(0));
        String scale = attr(mediaTag, "TimeScale");
        String duration = attr(mediaTag, "Duration");
        long durationUs = TrackRenderer.UNKNOWN_TIME_US;
        try {
            // With the default scale, a Duration of 1,200,000,000 gives 1,200,000,000 × 1,000,000
            // / 10,000,000 = 120,000,000 µs. A missing or non-positive duration, a non-positive
            // scale, or text that does not parse leaves the duration unknown.
            long timeScale = scale == null ? DEFAULT_TIME_SCALE : Long.parseLong(scale);
            if (duration != null && Long.parseLong(duration) > 0 && timeScale > 0) {
                durationUs = Long.parseLong(duration) * 1000000L / timeScale;
            }
        } catch (NumberFormatException e) {
            durationUs = TrackRenderer.UNKNOWN_TIME_US;
        }
        List<List<MediaFormat>> tracks = newTrackLists();
        for (String stream : elements(manifest, "StreamIndex")) {
            String streamTag = openingTag(stream);
            String type = attr(streamTag, "Type");
            String language = attr(streamTag, "Language");
            for (String level : elements(stream, "QualityLevel")) {
                String tag = openingTag(level);
                String id = attr(tag, "Index");
                int bitrate = intAttr(tag, "Bitrate");
                // The kind comes from the stream and the codec from each level's FourCC, so levels
                // of one stream may differ in mime type.
                String mimeType = mimeType(type, attr(tag, "FourCC"));
                // A Type other than video, audio or text adds no track.
                if ("video".equals(type)) {
                    tracks.get(VideoPlayer.TYPE_VIDEO).add(MediaFormat.createVideoFormat(id, mimeType, bitrate,
                            durationUs, intAttr(tag, "MaxWidth"), intAttr(tag, "MaxHeight")));
                } else if ("audio".equals(type)) {
                    tracks.get(VideoPlayer.TYPE_AUDIO).add(MediaFormat.createAudioFormat(id, mimeType, bitrate,
                            durationUs, intAttr(tag, "Channels"), intAttr(tag, "SamplingRate"), language));
                } else if ("text".equals(type)) {
                    tracks.get(VideoPlayer.TYPE_TEXT).add(new MediaFormat(id, mimeType, bitrate, durationUs,
                            MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE,
                            language, false));
                }
            }
        }
        return renderers(tracks, durationUs);
    }

    private static String mimeType(String type, String fourCc) {
        // FourCC is compared in upper case, so "avc1" and "AVC1" both give video/avc; a missing
        // FourCC compares as empty.
        String code = fourCc == null ? "" : fourCc.toUpperCase(java.util.Locale.US);
        if (code.equals("H264") || code.equals("X264") || code.equals("AVC1") || code.equals("DAVC")) {
            return "video/avc";
        } else if (code.equals("AAC") || code.equals("AACL") || code.equals("AACH") || code.equals("AACP")) {
            return "audio/mp4a-latm";
        } else if (code.equals("EC-3")) {
            return "audio/eac3";
        } else if (code.equals("TTML")) {
            return "application/ttml+xml";
        }
        // An unmapped code falls back to the stream kind plus the lower-cased code, so "WVC1" in a
        // video stream gives "video/wvc1" and a missing one gives "video/unknown"; any type other
        // than video or audio gets "text/".
        return ("video".equals(type) ? "video/" : "audio".equals(type) ? "audio/" : "text/")
                + (code.isEmpty() ? "unknown" : code.toLowerCase(java.util.Locale.US));
    }
}
