/*
 * Downloads just enough of an MP4-family file to list its tracks, then hands them to renderers.
 * build walks the top-level boxes, opening a fresh ranged DataSource at each box start and reading
 * only its 8- or 16-byte header, so a large media-data box is stepped over by moving the offset
 * rather than read. Once the movie box is held in memory, parseMovie scans its children and calls
 * parseTrack for each track box. parseTrack uses findBox to reach nested boxes and adds one
 * MediaFormat to the list of its kind. Load start, then completion or error, are posted to the
 * player's main handler around the download.
 */
package com.ralvilin.doctor.activity.video_player.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

/**
 * Renderers for a plain media file (MP4 and its relatives). The file's top-level boxes are walked
 * with ranged reads, skipping the media data, until the movie box is found; its track boxes give
 * each track's kind, codec, size, language and duration.
 */
public class ExtractorRendererBuilder extends AsyncRendererBuilder {

    /** The most the movie box may take. */
    private static final int MOVIE_BOX_LIMIT = 16 * 1024 * 1024;
    /**
     * Caps the number of ranged opens, so a file whose movie box lies beyond the 64th top-level
     * box yields empty track lists and an unknown duration.
     */
    private static final int MAX_TOP_LEVEL_BOXES = 64;

    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        super(context, userAgent);
        this.uri = uri;
    }

    @Override
    TrackRenderer[] build(final VideoPlayer player) throws Exception {
        final String name = uri.toString();
        // Listener calls are posted to the player's main handler rather than made here, and each
        // runnable captures only final values.
        player.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                player.onLoadStarted(name);
            }
        });
        long start = System.currentTimeMillis();
        long position = 0;
        long loaded = 0;
        // The total length is only known when the first open, made at offset 0, reports one; while
        // it is unbounded, the loop ends on end of data, a movie box, a box that runs to the end,
        // or the box cap.
        long total = DataSpec.LENGTH_UNBOUNDED;
        byte[] movie = null;
        try {
            for (int i = 0; i < MAX_TOP_LEVEL_BOXES && movie == null; i++) {
                if (total != DataSpec.LENGTH_UNBOUNDED && position >= total) {
                    break;
                }
                // Each box header gets its own DataSource opened at the box's offset with an open
                // end, and the finally block closes it before the next offset is tried.
                DataSource source = new DefaultUriDataSource(context, userAgent);
                try {
                    long length = source.open(new DataSpec(uri, position, DataSpec.LENGTH_UNBOUNDED, null));
                    // Only the first open starts at 0, so only its length is the file size; later
                    // opens report what remains from their own offset.
                    if (i == 0 && length != DataSpec.LENGTH_UNBOUNDED) {
                        total = length;
                    }
                    byte[] header = new byte[16];
                    // False here means the file ended exactly at a box boundary, which ends the
                    // walk normally; a partly read header throws EOFException instead.
                    if (!readFully(source, header, 0, 8)) {
                        break;
                    }
                    long size = readUInt32(header, 0);
                    String type = new String(header, 4, 4, "ISO-8859-1");
                    int headerSize = 8;
                    // A size of 1 means the real size is a 64-bit value in the next 8 bytes,
                    // making the header 16 bytes; a high word of 1 and a low word of 16 give
                    // 4,294,967,312.
                    if (size == 1) {
                        if (!readFully(source, header, 8, 8)) {
                            break;
                        }
                        size = (readUInt32(header, 8) << 32) | readUInt32(header, 12);
                        headerSize = 16;
                    }
                    // Only header and movie bytes are counted. For a 32-byte ftyp, a
                    // 1,000,000-byte mdat and a 5,000-byte moov, the walk opens at 0, 32 and
                    // 1,000,032 and reports 8 + 8 + 8 + 4,992 = 5,016 bytes loaded.
                    loaded += headerSize;
                    if ("moov".equals(type)) {
                        // A movie box smaller than its own header, or with a body over
                        // MOVIE_BOX_LIMIT, is rejected before any allocation, which also keeps the
                        // int cast below in range.
                        if (size != 0 && (size < headerSize || size - headerSize > MOVIE_BOX_LIMIT)) {
                            throw new IOException("Bad movie box in " + name);
                        }
                        // Size 0 means the box runs to the end of the file, so its body is read to
                        // end of data under the same limit.
                        movie = size == 0 ? readRest(source) : new byte[(int) (size - headerSize)];
                        // Unlike a header, a movie body that ends early is always an error, even
                        // when no byte of it arrives, because readFully's false is turned into
                        // EOFException here.
                        if (size != 0 && !readFully(source, movie, 0, movie.length)) {
                            throw new EOFException("Movie box cut short in " + name);
                        }
                        loaded += movie.length;
                    } else if (size == 0 || size < headerSize) {
                        // The box runs to the end of the file (or is broken): nothing follows it.
                        break;
                    } else {
                        // Skipping costs only the new offset; the next iteration reopens the
                        // source there.
                        position += size;
                    }
                } finally {
                    source.close();
                }
            }
        } catch (final IOException e) {
            player.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    player.onLoadError(name, e);
                }
            });
            throw e;
        }
        // Copied into finals for the runnable; elapsed spans every open and read, from the first
        // header to the end of the movie body.
        final long bytes = loaded;
        final long elapsed = System.currentTimeMillis() - start;
        player.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                player.onLoadCompleted(name, bytes, elapsed);
            }
        });

        List<List<MediaFormat>> tracks = newTrackLists();
        long durationUs = TrackRenderer.UNKNOWN_TIME_US;
        // With no movie box found, the track lists stay empty and the duration stays unknown.
        if (movie != null) {
            durationUs = parseMovie(movie, 0, movie.length, tracks);
        }
        return renderers(tracks, durationUs);
    }

    /** Fills tracks from a movie box's children; returns the movie's duration in microseconds. */
    private static long parseMovie(byte[] data, int from, int to, List<List<MediaFormat>> tracks) {
        // The movie header's duration takes precedence; the longest track duration is used only
        // when no usable movie header was found.
        long movieDurationUs = TrackRenderer.UNKNOWN_TIME_US;
        long longestTrackUs = TrackRenderer.UNKNOWN_TIME_US;
        for (int pos = from; pos + 8 <= to; ) {
            int size = (int) readUInt32(data, pos);
            String type = boxType(data, pos);
            // A size under 8, or one that runs past the end, stops the scan and keeps what was
            // found so far; a 32-bit size of 2^31 or more turns negative in the int cast and stops
            // it too.
            if (size < 8 || pos + size > to) {
                break;
            }
            if ("mvhd".equals(type)) {
                // After the 8-byte header come a version byte and 3 flag bytes. Version 1 has
                // 8-byte creation and modification times and a 64-bit duration, version 0 has
                // 4-byte ones, so p lands on the timescale. A timescale of 600 and a duration of
                // 7,200 give 7,200 × 1,000,000 / 600 = 12,000,000 µs; a duration of zero or all
                // ones is skipped.
                int version = data[pos + 8] & 0xff;
                int p = pos + 12 + (version == 1 ? 16 : 8);
                long timescale = readUInt32(data, p);
                long duration = version == 1 ? readInt64(data, p + 4) : readUInt32(data, p + 4);
                if (timescale > 0 && duration > 0 && duration != 0xffffffffL) {
                    movieDurationUs = duration * 1000000L / timescale;
                }
            } else if ("trak".equals(type)) {
                long trackUs = parseTrack(data, pos + 8, pos + size, tracks);
                // Math.max keeps the longest duration reported by any track.
                longestTrackUs = Math.max(longestTrackUs, trackUs);
            }
            pos += size;
        }
        return movieDurationUs != TrackRenderer.UNKNOWN_TIME_US ? movieDurationUs : longestTrackUs;
    }

    /** Adds one track's format to the list of its kind; returns its duration in microseconds. */
    private static long parseTrack(byte[] data, int from, int to, List<List<MediaFormat>> tracks) {
        String trackId = null;
        int width = MediaFormat.NO_VALUE;
        int height = MediaFormat.NO_VALUE;
        long durationUs = TrackRenderer.UNKNOWN_TIME_US;
        String handler = null;
        String language = null;
        String sampleType = null;
        int channelCount = MediaFormat.NO_VALUE;
        int sampleRate = MediaFormat.NO_VALUE;
        // A scratch pair reused by every findBox call, holding the start and end offsets of the
        // last box found; each success overwrites it, so a result must be used or copied before
        // the next lookup.
        int[] box = new int[2];
        if (findBox(data, from, to, "tkhd", box)) {
            int version = data[box[0] + 8] & 0xff;
            // Uses the same version-dependent layout as the movie header, so p lands on the track
            // ID.
            int p = box[0] + 12 + (version == 1 ? 16 : 8);
            trackId = String.valueOf(readUInt32(data, p));
            // From the track ID, skips 4 reserved bytes, the 4- or 8-byte duration, 8 reserved
            // bytes, layer, alternate group, volume, 2 reserved bytes and the 36-byte matrix to
            // reach width and height. Each is 16.16 fixed point, and shifting right by 16 keeps
            // the whole part, so 0x07800000 gives 1920.
            int sizePos = p + 4 + 4 + (version == 1 ? 8 : 4) + 8 + 2 + 2 + 2 + 2 + 36;
            if (sizePos + 8 <= box[1]) {
                width = (int) (readUInt32(data, sizePos) >> 16);
                height = (int) (readUInt32(data, sizePos + 4) >> 16);
            }
        }
        // The mdia bounds are saved in mdiaFrom and mdiaTo because each lookup inside it
        // overwrites box.
        if (findBox(data, from, to, "mdia", box)) {
            int mdiaFrom = box[0] + 8;
            int mdiaTo = box[1];
            if (findBox(data, mdiaFrom, mdiaTo, "mdhd", box)) {
                int version = data[box[0] + 8] & 0xff;
                int p = box[0] + 12 + (version == 1 ? 16 : 8);
                long timescale = readUInt32(data, p);
                long duration = version == 1 ? readInt64(data, p + 4) : readUInt32(data, p + 4);
                if (timescale > 0 && duration > 0 && duration != 0xffffffffL) {
                    durationUs = duration * 1000000L / timescale;
                }
                // The language follows the duration as three letters in 5 bits each, every letter
                // stored minus 0x60; for "eng" the values 5, 14 and 7 pack to (5 << 10) | (14 <<
                // 5) | 7 = 5575.
                int langPos = p + 4 + (version == 1 ? 8 : 4);
                if (langPos + 2 <= box[1]) {
                    int packed = ((data[langPos] & 0xff) << 8) | (data[langPos + 1] & 0xff);
                    language = new String(new char[]{(char) (((packed >> 10) & 0x1f) + 0x60),
                            (char) (((packed >> 5) & 0x1f) + 0x60), (char) ((packed & 0x1f) + 0x60)});
                }
            }
            if (findBox(data, mdiaFrom, mdiaTo, "hdlr", box)) {
                // The handler type follows the 8-byte header, 4 version and flag bytes and 4
                // predefined bytes; boxType reads bytes 4 to 7 from its argument, hence box[0] +
                // 12.
                handler = boxType(data, box[0] + 12);
            }
            // Narrows box step by step down to the sample description, each search bounded by the
            // box found before it. The first entry starts 16 bytes in, after the header, the
            // version and flags and the entry count, and the bound check guarantees that the
            // entry's size and type are present.
            if (findBox(data, mdiaFrom, mdiaTo, "minf", box) && findBox(data, box[0] + 8, box[1], "stbl", box)
                    && findBox(data, box[0] + 8, box[1], "stsd", box) && box[0] + 24 <= box[1]) {
                int entry = box[0] + 16;
                sampleType = boxType(data, entry);
                // In an audio sample entry the channel count is at byte 24 and the 16.16 sample
                // rate at byte 32, so 0xAC440000 gives 44,100; in a video entry the 16-bit width
                // and height at bytes 32 and 34 replace the track header's values.
                if ("soun".equals(handler) && entry + 36 <= box[1]) {
                    channelCount = ((data[entry + 24] & 0xff) << 8) | (data[entry + 25] & 0xff);
                    sampleRate = (int) (readUInt32(data, entry + 32) >> 16);
                } else if ("vide".equals(handler) && entry + 36 <= box[1]) {
                    width = ((data[entry + 32] & 0xff) << 8) | (data[entry + 33] & 0xff);
                    height = ((data[entry + 34] & 0xff) << 8) | (data[entry + 35] & 0xff);
                }
            }
        }
        String mimeType = mimeType(handler, sampleType);
        // A track with any other handler adds no format and reports no duration.
        if ("vide".equals(handler)) {
            tracks.get(VideoPlayer.TYPE_VIDEO).add(MediaFormat.createVideoFormat(trackId, mimeType,
                    MediaFormat.NO_VALUE, durationUs, width, height));
        } else if ("soun".equals(handler)) {
            tracks.get(VideoPlayer.TYPE_AUDIO).add(MediaFormat.createAudioFormat(trackId, mimeType,
                    MediaFormat.NO_VALUE, durationUs, channelCount, sampleRate, language));
        } else if ("text".equals(handler) || "sbtl".equals(handler) || "subt".equals(handler)) {
            tracks.get(VideoPlayer.TYPE_TEXT).add(new MediaFormat(trackId, mimeType, MediaFormat.NO_VALUE,
                    durationUs, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE,
                    MediaFormat.NO_VALUE, language, false));
        } else {
            return TrackRenderer.UNKNOWN_TIME_US;
        }
        return durationUs;
    }

    private static String mimeType(String handler, String sampleType) {
        if (sampleType == null) {
            // Without a sample description only the handler picks a generic type, and anything
            // other than video or sound counts as plain text.
            return "vide".equals(handler) ? "video/mp4" : "soun".equals(handler) ? "audio/mp4" : "text/plain";
        }
        switch (sampleType) {
            case "avc1":
            case "avc3":
                return "video/avc";
            case "hvc1":
            case "hev1":
                return "video/hevc";
            case "mp4v":
                return "video/mp4v-es";
            case "s263":
                return "video/3gpp";
            case "mp4a":
                return "audio/mp4a-latm";
            case "ac-3":
                return "audio/ac3";
            case "ec-3":
                return "audio/eac3";
            case "samr":
                return "audio/3gpp";
            case "tx3g":
                return "application/x-quicktime-tx3g";
            case "wvtt":
                return "text/vtt";
            case "stpp":
                return "application/ttml+xml";
            default:
                // An unlisted code keeps its four characters, trimmed of padding spaces, after a
                // kind prefix, so handler "vide" with "vp09" gives "video/vp09".
                return ("vide".equals(handler) ? "video/" : "soun".equals(handler) ? "audio/" : "text/") + sampleType.trim();
        }
    }

    /** Finds the first child box of that type in [from, to); box gets its start and end. */
    private static boolean findBox(byte[] data, int from, int to, String type, int[] box) {
        // Walks siblings only, never descending; a malformed size ends the search as not found,
        // leaving box unchanged.
        for (int pos = from; pos + 8 <= to; ) {
            int size = (int) readUInt32(data, pos);
            if (size < 8 || pos + size > to) {
                return false;
            }
            if (type.equals(boxType(data, pos))) {
                box[0] = pos;
                box[1] = pos + size;
                return true;
            }
            pos += size;
        }
        return false;
    }

    private static String boxType(byte[] data, int pos) {
        return new String(new char[]{(char) (data[pos + 4] & 0xff), (char) (data[pos + 5] & 0xff),
                (char) (data[pos + 6] & 0xff), (char) (data[pos + 7] & 0xff)});
    }

    private static long readUInt32(byte[] data, int pos) {
        return ((data[pos] & 0xffL) << 24) | ((data[pos + 1] & 0xffL) << 16) | ((data[pos + 2] & 0xffL) << 8)
                | (data[pos + 3] & 0xffL);
    }

    private static long readInt64(byte[] data, int pos) {
        // The high word fills the top half, so a value with bit 63 set comes out negative and then
        // fails the duration > 0 checks.
        return (readUInt32(data, pos) << 32) | readUInt32(data, pos + 4);
    }

    /** False when the source ends before the first byte; an end after that is an error. */
    private static boolean readFully(DataSource source, byte[] buffer, int offset, int length) throws IOException {
        // Loops because a single read may return fewer bytes than asked.
        int done = 0;
        while (done < length) {
            int read = source.read(buffer, offset + done, length - done);
            if (read == -1) {
                if (done == 0) {
                    return false;
                }
                throw new EOFException();
            }
            done += read;
        }
        return true;
    }

    private static byte[] readRest(DataSource source) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = source.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, read);
            // Checked after each chunk, so at most one buffer beyond the limit is held before the
            // IOException.
            if (out.size() > MOVIE_BOX_LIMIT) {
                throw new IOException("Movie box too large");
            }
        }
        return out.toByteArray();
    }
}
