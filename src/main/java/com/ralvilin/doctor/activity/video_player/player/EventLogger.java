/*
 * Implements the player's three listener interfaces and writes each callback as one logcat line
 * under a fixed tag: errors at error level with their stack trace, loads at verbose and everything
 * else at debug. Every line except the video size carries the seconds since the last startSession,
 * so startSession must be called first; until then the start is 0 and times count from device
 * boot.
 */
package com.ralvilin.doctor.activity.video_player.player;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Logs a player's events, each with the time since startSession: state changes, errors, video
 * size, loads and the formats switched on.
 */
public class EventLogger implements VideoPlayer.Listener, VideoPlayer.InfoListener,
        VideoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";
    /**
     * Shared by all instances; the US locale keeps a dot as the decimal mark, and exactly two
     * decimals are shown, so 1234 ms formats as "1.23".
     */
    private static final NumberFormat TIME_FORMAT;

    static {
        TIME_FORMAT = NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
    }

    /**
     * Set only by startSession, on the elapsedRealtime clock, which keeps counting in deep sleep
     * and ignores wall-clock changes.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    // VideoPlayer.Listener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + getStateString(state) + "]");
    }

    @Override
    public void onPlayerError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees + ", "
                + pixelWidthHeightRatio + "]");
    }

    // VideoPlayer.InfoListener

    @Override
    public void onLoadStarted(String uri) {
        Log.v(TAG, "loadStart [" + getSessionTimeString() + ", " + uri + "]");
    }

    @Override
    public void onLoadCompleted(String uri, long bytesLoaded, long elapsedMs) {
        Log.v(TAG, "loadEnd [" + getSessionTimeString() + ", " + uri + ", " + bytesLoaded + " bytes, " + elapsedMs
                + " ms]");
    }

    @Override
    public void onFormatEnabled(int trackType, MediaFormat format) {
        Log.d(TAG, "formatEnabled [" + getSessionTimeString() + ", " + trackType + ", " + format + "]");
    }

    // VideoPlayer.InternalErrorListener

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", rendererInitError]", e);
    }

    @Override
    public void onLoadError(String uri, IOException e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", loadError, " + uri + "]", e);
    }

    /**
     * Maps each ExoPlayer state to one letter to keep state lines short; any other value shows as
     * "?".
     */
    private String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_ENDED:
                return "E";
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_READY:
                return "R";
            default:
                return "?";
        }
    }

    private String getSessionTimeString() {
        // Divides by 1000f so the fraction of a second survives into the formatter.
        return TIME_FORMAT.format((SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }
}
