// Stand-in for ExoPlayer r1's MediaCodecUtil (com.google.android.exoplayer): here only its
// decoder-query error is used.
package com.google.android.exoplayer;

import java.io.IOException;

public final class MediaCodecUtil {

    private MediaCodecUtil() {
    }

    public static class DecoderQueryException extends IOException {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }
}
