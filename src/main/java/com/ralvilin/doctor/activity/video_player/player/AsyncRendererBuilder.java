/*
 * Shared base for renderer builders. buildRenderers runs the subclass's build on a new thread and
 * posts either the renderers or the thrown exception to the player's main handler, where a cancel
 * flag decides whether they are delivered. readText fetches a manifest or playlist with a size cap
 * and reports start, error and completion through the same handler. The static helpers pull
 * elements and attributes out of that text with regular expressions and turn per-type format lists
 * into one TrackListRenderer per type.
 */
package com.ralvilin.doctor.activity.video_player.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The common part of the renderer builders: the stream is read on a worker thread, and the
 * renderers (or the error) are handed to the player on the thread that made it, unless the build
 * was cancelled in the meantime.
 */
abstract class AsyncRendererBuilder implements VideoPlayer.RendererBuilder {

    /** The most a manifest or playlist may take. */
    static final int MANIFEST_LIMIT = 4 * 1024 * 1024;

    final Context context;
    final String userAgent;
    /**
     * Cancel flag of the build started last; buildRenderers and cancel both lock on this object to
     * read or replace it.
     */
    private AtomicBoolean currentBuild;

    AsyncRendererBuilder(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    /** Reads the stream and returns its renderers, indexed by VideoPlayer.TYPE_*. */
    abstract TrackRenderer[] build(VideoPlayer player) throws Exception;

    @Override
    public void buildRenderers(final VideoPlayer player) {
        // Each build gets its own flag, so cancel reaches only the build that was current when
        // cancel ran.
        final AtomicBoolean canceled = new AtomicBoolean();
        synchronized (this) {
            currentBuild = canceled;
        }
        new Thread("RendererBuilder") {
            @Override
            public void run() {
                TrackRenderer[] renderers = null;
                Exception error = null;
                try {
                    // Exceptions from build are caught and delivered through onRenderersError;
                    // Errors are not caught and end the worker thread.
                    renderers = build(player);
                } catch (Exception e) {
                    error = e;
                }
                final TrackRenderer[] result = renderers;
                final Exception failure = error;
                player.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read on the main thread just before delivery. A cancel that
                        // lands after build finished, but before this runnable runs, still drops
                        // the result. build itself is never interrupted.
                        if (canceled.get()) {
                            return;
                        }
                        if (failure != null) {
                            player.onRenderersError(failure);
                        } else {
                            player.onRenderers(result);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public synchronized void cancel() {
        // Null after a cancel or before any build, so repeated cancels do nothing.
        if (currentBuild != null) {
            currentBuild.set(true);
            currentBuild = null;
        }
    }

    /** Reads a manifest or playlist as UTF-8 text, telling the player's info listeners. */
    String readText(final VideoPlayer player, final Uri uri) throws IOException {
        final String name = uri.toString();
        player.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                player.onLoadStarted(name);
            }
        });
        // Timing starts before the source is opened, so elapsed includes connection time.
        long start = System.currentTimeMillis();
        DataSource source = new DefaultUriDataSource(context, userAgent);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            source.open(new DataSpec(uri));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
                // The cap is checked after each chunk of up to 8192 bytes, so reading stops once
                // more than 4,194,304 bytes have arrived. The thrown IOException reaches the catch
                // below like any read failure, so onLoadError is posted for it too.
                if (out.size() > MANIFEST_LIMIT) {
                    throw new IOException("Manifest too large: " + name);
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
        } finally {
            // The source is closed whether the read finishes or fails.
            source.close();
        }
        final long bytes = out.size();
        final long elapsed = System.currentTimeMillis() - start;
        player.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                player.onLoadCompleted(name, bytes, elapsed);
            }
        });
        return new String(out.toByteArray(), "UTF-8");
    }

    /** One empty format list per track type. */
    static List<List<MediaFormat>> newTrackLists() {
        List<List<MediaFormat>> lists = new ArrayList<>();
        // Index i of the result matches VideoPlayer type i, the same indexing that renderers
        // expects.
        for (int i = 0; i < VideoPlayer.RENDERER_COUNT; i++) {
            lists.add(new ArrayList<MediaFormat>());
        }
        return lists;
    }

    /**
     * All renderers share one duration. tracks must hold at least RENDERER_COUNT lists, as
     * newTrackLists gives.
     */
    static TrackRenderer[] renderers(List<List<MediaFormat>> tracks, long durationUs) {
        TrackRenderer[] renderers = new TrackRenderer[VideoPlayer.RENDERER_COUNT];
        for (int i = 0; i < VideoPlayer.RENDERER_COUNT; i++) {
            renderers[i] = new TrackListRenderer(tracks.get(i), durationUs);
        }
        return renderers;
    }

    /** The value of an XML attribute (or HLS attribute-list entry) in a tag's text, or null. */
    static String attr(String tag, String name) {
        // The name must start the text or follow whitespace, a comma or a colon. That lets a
        // namespaced attribute match by its local name, and in
        // #EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360 both entries are found. A quoted
        // value is returned without its quotes. An unquoted value ends at whitespace, a comma, a
        // quote, a slash or >. Only the first match counts.
        Matcher m = Pattern.compile("(?:^|[\\s,:])" + Pattern.quote(name) + "=(?:\"([^\"]*)\"|([^\\s,\"/>]+))").matcher(tag);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    static int intAttr(String tag, String name) {
        String value = attr(tag, name);
        try {
            // A missing attribute, or one that does not parse as an int after trimming, gives
            // MediaFormat.NO_VALUE: width="1280" gives 1280, width="auto" gives NO_VALUE.
            return value == null ? MediaFormat.NO_VALUE : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return MediaFormat.NO_VALUE;
        }
    }

    /** The elements named tag (with their content, or self-closed) in an XML text. */
    static List<String> elements(String xml, String tag) {
        List<String> list = new ArrayList<>();
        // The \b stops a tag name from matching a longer one, so Period does not match
        // PeriodStart. The lazy content ends at the first closing tag of the same name, and DOTALL
        // lets content span lines.
        Matcher m = Pattern.compile("<" + tag + "\\b[^>]*?(?:/>|>.*?</" + tag + ">)", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /** The opening tag of an element's text. */
    static String openingTag(String element) {
        int end = element.indexOf('>');
        // Everything up to and including the first >, or the whole text if it has none.
        return end < 0 ? element : element.substring(0, end + 1);
    }
}
