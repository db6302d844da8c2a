// Stand-in for ExoPlayer r1's cache evictor (com.google.android.exoplayer): decides which cached
// files to drop.
package com.google.android.exoplayer.upstream.cache;

import java.io.File;

public interface CacheEvictor {
    void onFileCommitted(Cache cache, File file);
}
