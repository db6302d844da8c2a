package com.ralvilin.doctor.activity.video_player.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player the video screens use: an ExoPlayer with one renderer per track type, built by a
 * RendererBuilder for the stream's kind (DASH, SmoothStreaming, HLS or a plain file). While the
 * renderers are being built the state reads as preparing. The surface goes to the video renderer,
 * and a backgrounded player keeps playing with its video track switched off.
 */
public class VideoPlayer implements ExoPlayer.Listener {

    /** Builds the renderers for one stream and hands them to onRenderers (or onRenderersError). */
    public interface RendererBuilder {
        void buildRenderers(VideoPlayer player);

        void cancel();
    }

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Errors the player recovers from or reports itself; for logging. */
    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);

        void onLoadError(String uri, IOException e);
    }

    /** Loading and track events; for logging. */
    public interface InfoListener {
        void onLoadStarted(String uri);

        void onLoadCompleted(String uri, long bytesLoaded, long elapsedMs);

        void onFormatEnabled(int trackType, MediaFormat format);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onMetadata(List<Id3Frame> id3Frames);
    }

    public static final int RENDERER_COUNT = 4;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;

    /** Message to the video renderer carrying the Surface (or null). */
    public static final int MSG_SET_SURFACE = 1;

    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler mainHandler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean lastReportedPlayWhenReady;
    private boolean videoSizeReported;

    private Surface surface;
    private TrackRenderer videoRenderer;
    private int videoTrackToRestore;
    private boolean backgrounded;

    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    private InternalErrorListener internalErrorListener;
    private InfoListener infoListener;

    public VideoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
        player.addListener(this);
        playerControl = new PlayerControl(player);
        mainHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        // Text stays off until the user picks a text track.
        player.setSelectedTrack(TYPE_TEXT, ExoPlayer.TRACK_DISABLED);
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        pushSurface(false);
    }

    public Surface getSurface() {
        return surface;
    }

    public void clearSurface() {
        surface = null;
        pushSurface(true);
    }

    public int getTrackCount(int type) {
        return player.getTrackCount(type);
    }

    public MediaFormat getTrackFormat(int type, int index) {
        return player.getTrackFormat(type, index);
    }

    public int getSelectedTrack(int type) {
        return player.getSelectedTrack(type);
    }

    public void setSelectedTrack(int type, int index) {
        player.setSelectedTrack(type, index);
        if (type == TYPE_TEXT && index < 0 && captionListener != null) {
            captionListener.onCues(java.util.Collections.<Cue>emptyList());
        }
        if (index >= 0 && infoListener != null && index < player.getTrackCount(type)) {
            infoListener.onFormatEnabled(type, player.getTrackFormat(type, index));
        }
    }

    public boolean getBackgrounded() {
        return backgrounded;
    }

    /** In the background the video track is switched off; coming back selects it again. */
    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded == backgrounded) {
            return;
        }
        this.backgrounded = backgrounded;
        if (backgrounded) {
            videoTrackToRestore = getSelectedTrack(TYPE_VIDEO);
            setSelectedTrack(TYPE_VIDEO, ExoPlayer.TRACK_DISABLED);
            // The surface comes back through setSurface when the view is shown again.
            clearSurface();
        } else {
            setSelectedTrack(TYPE_VIDEO, videoTrackToRestore);
        }
    }

    /** Builds the renderers afresh; a player that was playing is stopped first. */
    public void prepare() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            player.stop();
        }
        rendererBuilder.cancel();
        videoRenderer = null;
        videoSizeReported = false;
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        maybeReportPlayerState();
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the RendererBuilder with one renderer per track type (index TYPE_*); null entries
     * are types the stream lacks.
     */
    void onRenderers(TrackRenderer[] renderers) {
        for (int i = 0; i < RENDERER_COUNT; i++) {
            if (renderers[i] == null) {
                renderers[i] = new TrackListRenderer(null, TrackRenderer.UNKNOWN_TIME_US);
            }
        }
        videoRenderer = renderers[TYPE_VIDEO];
        pushSurface(false);
        player.prepare(renderers);
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    /** Called by the RendererBuilder when the stream can't be opened or read. */
    void onRenderersError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : listeners) {
            listener.onPlayerError(e);
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState();
    }

    void onLoadStarted(String uri) {
        if (infoListener != null) {
            infoListener.onLoadStarted(uri);
        }
    }

    void onLoadCompleted(String uri, long bytesLoaded, long elapsedMs) {
        if (infoListener != null) {
            infoListener.onLoadCompleted(uri, bytesLoaded, elapsedMs);
        }
    }

    void onLoadError(String uri, IOException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(uri, e);
        }
    }

    /** The handler of the thread that made the player; builders deliver their results on it. */
    Handler getMainHandler() {
        return mainHandler;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void release() {
        rendererBuilder.cancel();
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
    }

    public int getPlaybackState() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return ExoPlayer.STATE_PREPARING;
        }
        int playerState = player.getPlaybackState();
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT && playerState == ExoPlayer.STATE_IDLE) {
            // The renderers are built but the player has not started preparing them yet.
            return ExoPlayer.STATE_PREPARING;
        }
        return playerState;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    // ExoPlayer.Listener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        maybeReportPlayerState();
        if (state == ExoPlayer.STATE_READY) {
            maybeReportVideoSize();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onPlayerError(exception);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // The state was already reported when playWhenReady changed.
    }

    private void maybeReportPlayerState() {
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    /** Once per preparation, when a selected video track with a known size is ready. */
    private void maybeReportVideoSize() {
        int track = player.getSelectedTrack(TYPE_VIDEO);
        if (videoSizeReported || backgrounded || track < 0 || track >= player.getTrackCount(TYPE_VIDEO)) {
            return;
        }
        MediaFormat format = player.getTrackFormat(TYPE_VIDEO, track);
        if (format == null || format.width <= 0 || format.height <= 0) {
            return;
        }
        videoSizeReported = true;
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(format.width, format.height, 0, 1f);
        }
    }

    private void pushSurface(boolean blockForSurfacePush) {
        if (videoRenderer == null) {
            return;
        }
        if (blockForSurfacePush) {
            player.blockingSendMessage(videoRenderer, MSG_SET_SURFACE, surface);
        } else {
            player.sendMessage(videoRenderer, MSG_SET_SURFACE, surface);
        }
    }
}
