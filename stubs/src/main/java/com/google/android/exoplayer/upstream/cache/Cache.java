// Stand-in for ExoPlayer r1's media cache interface (com.google.android.exoplayer): whole cached
// streams stored as files under a key.
package com.google.android.exoplayer.upstream.cache;

import java.io.File;
import java.io.IOException;

public interface Cache {

    /** The complete cached stream for key, or null. */
    File getCachedFile(String key);

    /** A new temporary file to write the stream for key into. */
    File startFile(String key) throws IOException;

    /** Makes a fully written temporary file the cached stream for key. */
    void commitFile(String key, File file) throws IOException;

    File getCacheDir();
}
