// Stand-in for ExoPlayer r1's player (com.google.android.exoplayer): no media is decoded. The player
// keeps state, position, duration (the longest renderer duration), track selection and listeners;
// listener calls and messages run on the looper of the thread that made it.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playWhenReadyCommitted = true;
    private long durationMs = UNKNOWN_TIME;
    /** Position when the clock was last read, and the clock value then. */
    private long positionMs;
    private long positionClock;
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    /**
     * minBufferMs and minRebufferMs are ignored, and this player never enters STATE_BUFFERING. The
     * library uses these values to decide when buffering ends.
     */
    ExoPlayerImpl(int rendererCount, int minBufferMs, int minRebufferMs) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // Listener calls, messages and the end check all run on the creating thread's looper, or
        // on the main looper when that thread has none, and getPlaybackLooper returns that looper.
        // In ExoPlayer r1, messages go to a separate playback thread that the player starts
        // itself.
        handler = new Handler(looper);
        selectedTracks = new int[rendererCount];
    }

    @Override
    public Looper getPlaybackLooper() {
        return handler.getLooper();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized int getPlaybackState() {
        updatePosition();
        return playbackState;
    }

    @Override
    public void prepare(TrackRenderer... newRenderers) {
        synchronized (this) {
            renderers = newRenderers.clone();
            long longestUs = TrackRenderer.UNKNOWN_TIME_US;
            for (int i = 0; i < renderers.length; i++) {
                TrackRenderer r = renderers[i];
                if (r != null && r.getDurationUs() > longestUs) {
                    longestUs = r.getDurationUs();
                }
                if (i < selectedTracks.length && r != null && selectedTracks[i] >= r.getTrackCount()) {
                    selectedTracks[i] = r.getTrackCount() > 0 ? TRACK_DEFAULT : TRACK_DISABLED;
                }
            }
            durationMs = longestUs == TrackRenderer.UNKNOWN_TIME_US ? UNKNOWN_TIME : longestUs / 1000;
            positionMs = 0;
            positionClock = SystemClock.elapsedRealtime();
        }
        setState(STATE_PREPARING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ExoPlayerImpl.this) {
                    if (playbackState != STATE_PREPARING) {
                        return;
                    }
                    positionClock = SystemClock.elapsedRealtime();
                }
                // Preparing ends on the next handler turn without reading any media. Renderers are
                // only asked for tracks, formats, duration and messages; unlike the library, they
                // are never prepared, enabled or made to render.
                setState(STATE_READY);
                scheduleEndCheck();
            }
        });
    }

    @Override
    public synchronized int getTrackCount(int rendererIndex) {
        return rendererIndex < renderers.length && renderers[rendererIndex] != null
                ? renderers[rendererIndex].getTrackCount() : 0;
    }

    @Override
    public synchronized MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return renderers[rendererIndex].getFormat(trackIndex);
    }

    @Override
    public synchronized void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    @Override
    public synchronized int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        int state;
        synchronized (this) {
            if (play == playWhenReady) {
                return;
            }
            updatePosition();
            playWhenReady = play;
            playWhenReadyCommitted = false;
            state = playbackState;
        }
        for (Listener l : listeners) {
            l.onPlayerStateChanged(play, state);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ExoPlayerImpl.this) {
                    playWhenReadyCommitted = true;
                }
                for (Listener l : listeners) {
                    l.onPlayWhenReadyCommitted();
                }
            }
        });
        scheduleEndCheck();
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized boolean isPlayWhenReadyCommitted() {
        return playWhenReadyCommitted;
    }

    @Override
    public void seekTo(long ms) {
        boolean reopen;
        synchronized (this) {
            positionMs = Math.max(0, durationMs == UNKNOWN_TIME ? ms : Math.min(ms, durationMs));
            positionClock = SystemClock.elapsedRealtime();
            reopen = playbackState == STATE_ENDED && (durationMs == UNKNOWN_TIME || positionMs < durationMs);
        }
        if (reopen) {
            setState(STATE_READY);
        }
        scheduleEndCheck();
    }

    @Override
    public void stop() {
        synchronized (this) {
            updatePosition();
        }
        handler.removeCallbacks(endCheck);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(target, messageType, message);
            }
        });
    }

    @Override
    public void blockingSendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        if (Looper.myLooper() == handler.getLooper()) {
            deliver(target, messageType, message);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver(target, messageType, message);
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliver(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            for (Listener l : listeners) {
                l.onPlayerError(e);
            }
        }
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        updatePosition();
        return positionMs;
    }

    /** Nothing is loaded, so everything up to the end counts as buffered. */
    @Override
    public synchronized long getBufferedPosition() {
        return durationMs;
    }

    @Override
    public synchronized int getBufferedPercentage() {
        return durationMs == UNKNOWN_TIME ? 0 : 100;
    }

    private boolean advancing() {
        return playWhenReady && (playbackState == STATE_READY || playbackState == STATE_BUFFERING);
    }

    /** Moves the position on by the time played since the last read; reaching the end ends playback. */
    private void updatePosition() {
        boolean ended = false;
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            if (advancing()) {
                positionMs += now - positionClock;
                if (durationMs != UNKNOWN_TIME && positionMs >= durationMs) {
                    positionMs = durationMs;
                    ended = true;
                }
            }
            positionClock = now;
        }
        if (ended) {
            setState(STATE_ENDED);
        }
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        synchronized (this) {
            if (advancing() && durationMs != UNKNOWN_TIME) {
                handler.postDelayed(endCheck, Math.max(0, durationMs - positionMs));
            }
        }
    }

    private void setState(int state) {
        boolean play;
        synchronized (this) {
            if (playbackState == state) {
                return;
            }
            playbackState = state;
            play = playWhenReady;
        }
        for (Listener l : listeners) {
            l.onPlayerStateChanged(play, state);
        }
    }
}
