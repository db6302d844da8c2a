/*
 * Reads a DASH manifest as text and turns it into renderers using the inherited element and
 * attribute helpers rather than an XML parser. It pulls out the MPD root, then each AdaptationSet
 * and each Representation inside it, and files every representation as a MediaFormat in the track
 * list of its kind. The checks run in a fixed order: a document with no MPD element fails as an
 * IOException before protection is looked at, and protection is rejected before any duration or
 * track is read. The duration is parsed once and set on every format, then the filled lists go to
 * renderers.
 */
package com.ralvilin.doctor.activity.video_player.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renderers for a DASH stream. The manifest's adaptation sets give the video, audio and text
 * tracks (one per representation, with its bandwidth, size, sampling rate and language) and its
 * presentation duration the duration. A protected stream can't be played here and is reported as
 * an UnsupportedDrmException.
 */
public class DashRendererBuilder extends AsyncRendererBuilder {

    /**
     * Matches an xs:duration with optional years, months and days before the T and optional hours,
     * minutes and seconds after it, so the M before T is months and the M after T is minutes. Only
     * the seconds may carry a fraction, and a leading minus sign makes the match fail.
     */
    private static final Pattern XS_DURATION = Pattern.compile(
            "P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    private final String url;
    private final DashDrmCallback drmCallback;

    public DashRendererBuilder(Context context, String userAgent, String url, DashDrmCallback drmCallback) {
        super(context, userAgent);
        this.url = url;
        this.drmCallback = drmCallback;
    }

    @Override
    TrackRenderer[] build(VideoPlayer player) throws Exception {
        String manifest = readText(player, Uri.parse(url));
        List<String> mpds = elements(manifest, "MPD");
        if (mpds.isEmpty()) {
            throw new IOException("Not a DASH manifest: " + url);
        }
        // Any ContentProtection element anywhere in the manifest stops the build, whether or not a
        // callback was given; the callback only chooses the reason, and its string form goes into
        // the message.
        if (manifest.contains("<ContentProtection")) {
            throw drmCallback == null ? new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
                    : new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR,
                    new Exception("No DRM session for " + drmCallback));
        }
        long durationUs = parseDurationUs(attr(openingTag(mpds.get(0)), "mediaPresentationDuration"));
        List<List<MediaFormat>> tracks = newTrackLists();
        for (String set : elements(manifest, "AdaptationSet")) {
            String setTag = openingTag(set);
            String setMime = attr(setTag, "mimeType");
            String contentType = attr(setTag, "contentType");
            String language = attr(setTag, "lang");
            for (String representation : elements(set, "Representation")) {
                String tag = openingTag(representation);
                // A representation's own attribute wins over its adaptation set's; width, height
                // and sampling rate below fall back the same way when the representation's value
                // reads as MediaFormat.NO_VALUE.
                String mimeType = attr(tag, "mimeType") != null ? attr(tag, "mimeType") : setMime;
                // Without contentType the kind is the mime type up to its slash, so "audio/mp4"
                // gives "audio"; a mime type with no slash gives an empty kind because indexOf's
                // -1 is clamped to 0. A representation of no known kind adds no track.
                String kind = contentType != null ? contentType
                        : mimeType == null ? "" : mimeType.substring(0, Math.max(0, mimeType.indexOf('/')));
                String id = attr(tag, "id");
                int bandwidth = intAttr(tag, "bandwidth");
                if ("video".equals(kind)) {
                    int width = intAttr(tag, "width") != MediaFormat.NO_VALUE ? intAttr(tag, "width") : intAttr(setTag, "width");
                    int height = intAttr(tag, "height") != MediaFormat.NO_VALUE ? intAttr(tag, "height") : intAttr(setTag, "height");
                    tracks.get(VideoPlayer.TYPE_VIDEO).add(MediaFormat.createVideoFormat(id, mimeType, bandwidth,
                            durationUs, width, height));
                } else if ("audio".equals(kind)) {
                    int sampleRate = intAttr(tag, "audioSamplingRate") != MediaFormat.NO_VALUE
                            ? intAttr(tag, "audioSamplingRate") : intAttr(setTag, "audioSamplingRate");
                    tracks.get(VideoPlayer.TYPE_AUDIO).add(MediaFormat.createAudioFormat(id, mimeType, bandwidth,
                            durationUs, MediaFormat.NO_VALUE, sampleRate, language));
                } else if ("text".equals(kind) || (mimeType != null
                        && (mimeType.contains("ttml") || mimeType.contains("vtt")))) {
                    tracks.get(VideoPlayer.TYPE_TEXT).add(new MediaFormat(id, mimeType, bandwidth, durationUs,
                            MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE,
                            language, false));
                }
            }
        }
        return renderers(tracks, durationUs);
    }

    /** An xs:duration such as "PT1H2M3.5S" in microseconds; unknown when missing or unreadable. */
    private static long parseDurationUs(String value) {
        if (value == null) {
            return TrackRenderer.UNKNOWN_TIME_US;
        }
        Matcher m = XS_DURATION.matcher(value.trim());
        if (!m.matches()) {
            return TrackRenderer.UNKNOWN_TIME_US;
        }
        // Years count as 365 days and months as 30, and a missing group counts as 0, so
        // "PT1H2M3.5S" gives 3600 + 120 + 3.5 = 3723.5 s, or 3,723,500,000 µs, and a bare "P"
        // gives 0.
        double seconds = number(m.group(1)) * 365 * 86400 + number(m.group(2)) * 30 * 86400
                + number(m.group(3)) * 86400 + number(m.group(4)) * 3600 + number(m.group(5)) * 60 + number(m.group(6));
        return (long) (seconds * 1000000);
    }

    private static double number(String value) {
        return value == null ? 0 : Double.parseDouble(value);
    }
}
