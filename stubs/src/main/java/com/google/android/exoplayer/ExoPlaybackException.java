// Stand-in for ExoPlayer r1's playback error (com.google.android.exoplayer).
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

    /**
     * Always false in this stub, unlike ExoPlayer r1, which can set it.
     */
    public final boolean caughtAtTopLevel;

    public ExoPlaybackException(String message) {
        super(message);
        caughtAtTopLevel = false;
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
        caughtAtTopLevel = false;
    }

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
        caughtAtTopLevel = false;
    }
}
