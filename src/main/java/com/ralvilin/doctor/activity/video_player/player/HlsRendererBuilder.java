/*
 * Fetches the playlist at the given address. When it is a master playlist, the track lists are
 * built from its tag lines, and the first variant's playlist is fetched only to measure the
 * duration. lines is reused: it first holds the master's lines and is then replaced by the
 * variant's, so the duration comes from the variant rather than the master. A media playlist given
 * directly becomes a single transport-stream video track and is measured from its own lines.
 */
package com.ralvilin.doctor.activity.video_player.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.util.List;

/**
 * Renderers for an HLS stream. A master playlist gives one video track per variant (with its
 * bandwidth and resolution) and audio and subtitle tracks from its media entries; the duration is
 * the sum of the segment durations of the first variant's playlist when that playlist is complete
 * (a live playlist has no duration).
 */
public class HlsRendererBuilder extends AsyncRendererBuilder {

    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent);
        this.url = url;
    }

    @Override
    TrackRenderer[] build(VideoPlayer player) throws Exception {
        Uri playlistUri = Uri.parse(url);
        String playlist = readPlaylist(player, playlistUri);
        List<List<MediaFormat>> tracks = newTrackLists();
        String[] lines = playlist.split("\\r?\\n");
        String firstVariant = null;
        // A master playlist is recognised by the variant tag appearing anywhere in the text, not
        // by a line-by-line check.
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    String variantUri = null;
                    // The variant's address is the next line that is neither blank nor starts with
                    // "#"; if none follows, variantUri stays null and the track is still added.
                    for (int j = i + 1; j < lines.length && variantUri == null; j++) {
                        String next = lines[j].trim();
                        if (next.length() > 0 && !next.startsWith("#")) {
                            variantUri = next;
                        }
                    }
                    if (firstVariant == null) {
                        firstVariant = variantUri;
                    }
                    int width = MediaFormat.NO_VALUE;
                    int height = MediaFormat.NO_VALUE;
                    String resolution = attr(line, "RESOLUTION");
                    // RESOLUTION must have its x after at least one character. "1280x720" gives
                    // 1280 and 720, and a part that fails to parse resets both to unknown.
                    if (resolution != null && resolution.indexOf('x') > 0) {
                        try {
                            width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                            height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                        } catch (NumberFormatException e) {
                            width = height = MediaFormat.NO_VALUE;
                        }
                    }
                    String codecs = attr(line, "CODECS");
                    // Only the CODECS string picks the type, by substring, so
                    // "avc1.4d401f,mp4a.40.2" gives video/avc; with no CODECS, or no known codec
                    // in it, transport stream is assumed.
                    String mimeType = codecs != null && codecs.contains("avc") ? "video/avc"
                            : codecs != null && (codecs.contains("hvc") || codecs.contains("hev")) ? "video/hevc"
                            : "video/mp2t";
                    tracks.get(VideoPlayer.TYPE_VIDEO).add(MediaFormat.createVideoFormat(
                            String.valueOf(tracks.get(VideoPlayer.TYPE_VIDEO).size()), mimeType,
                            intAttr(line, "BANDWIDTH"), TrackRenderer.UNKNOWN_TIME_US, width, height));
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    // Media entries use NAME as the track id; types other than AUDIO and
                    // SUBTITLES, such as CLOSED-CAPTIONS, add no track.
                    String type = attr(line, "TYPE");
                    String name = attr(line, "NAME");
                    String language = attr(line, "LANGUAGE");
                    if ("AUDIO".equals(type)) {
                        tracks.get(VideoPlayer.TYPE_AUDIO).add(MediaFormat.createAudioFormat(name, "audio/mp4a-latm",
                                MediaFormat.NO_VALUE, TrackRenderer.UNKNOWN_TIME_US, MediaFormat.NO_VALUE,
                                MediaFormat.NO_VALUE, language));
                    } else if ("SUBTITLES".equals(type)) {
                        tracks.get(VideoPlayer.TYPE_TEXT).add(new MediaFormat(name, "text/vtt", MediaFormat.NO_VALUE,
                                TrackRenderer.UNKNOWN_TIME_US, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE,
                                MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, language, false));
                    }
                }
            }
            if (firstVariant == null) {
                throw new IOException("No variant in " + url);
            }
            // The variant address is resolved against the master's, and its playlist must pass the
            // same #EXTM3U check.
            lines = readPlaylist(player, resolve(playlistUri, firstVariant)).split("\\r?\\n");
        } else {
            // A media playlist: one stream of transport-stream segments.
            tracks.get(VideoPlayer.TYPE_VIDEO).add(MediaFormat.createVideoFormat("0", "video/mp2t",
                    MediaFormat.NO_VALUE, TrackRenderer.UNKNOWN_TIME_US, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE));
        }
        return renderers(tracks, mediaDurationUs(lines));
    }

    private String readPlaylist(VideoPlayer player, Uri uri) throws IOException {
        String text = readText(player, uri);
        // A leading byte-order mark is dropped so that the header check and line parsing see
        // #EXTM3U first.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        if (!text.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + uri);
        }
        return text;
    }

    /** The sum of #EXTINF durations of a complete playlist; unknown for a live one. */
    private static long mediaDurationUs(String[] lines) {
        double seconds = 0;
        boolean ended = false;
        for (String line : lines) {
            line = line.trim();
            // Only the part before the comma is the duration; the rest is a title. Three
            // "#EXTINF:9.009," lines plus #EXT-X-ENDLIST give 27.027 s, or 27,027,000 µs.
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                } catch (NumberFormatException e) {
                    // A segment without a readable duration adds nothing.
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        // Without #EXT-X-ENDLIST the playlist may still grow, so the summed segments are not
        // returned.
        return ended ? (long) (seconds * 1000000) : TrackRenderer.UNKNOWN_TIME_US;
    }

    private static Uri resolve(Uri base, String reference) {
        // java.net.URI rejects spaces, so they are escaped first. A relative "v1/index.m3u8" lands
        // in the v1 folder next to the master, and an absolute reference is kept as it is.
        return Uri.parse(java.net.URI.create(base.toString()).resolve(reference.replace(" ", "%20")).toString());
    }
}
