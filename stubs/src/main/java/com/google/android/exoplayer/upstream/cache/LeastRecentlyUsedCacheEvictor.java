// Stand-in for ExoPlayer r1's LeastRecentlyUsedCacheEvictor (com.google.android.exoplayer): keeps the
// cache at most maxBytes, dropping the least recently used files first.
package com.google.android.exoplayer.upstream.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * Reads sizes and use order from the directory and from file modification times at each
     * commit; the library tracks its spans in memory.
     */
    @Override
    public void onFileCommitted(Cache cache, File committed) {
        File[] files = cache.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(SimpleCache.SUFFIX)) {
                total += f.length();
            }
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= maxBytes) {
                break;
            }
            if (f.isFile() && f.getName().endsWith(SimpleCache.SUFFIX) && !f.equals(committed)) {
                long len = f.length();
                if (f.delete()) {
                    total -= len;
                }
            }
        }
    }
}
