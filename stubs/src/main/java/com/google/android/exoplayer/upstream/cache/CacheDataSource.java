// Stand-in for ExoPlayer r1's CacheDataSource (com.google.android.exoplayer): reads a stream from the
// cache when it is cached whole, else from upstream, keeping a copy in the cache when the whole
// stream is read from its start.
package com.google.android.exoplayer.upstream.cache;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class CacheDataSource implements DataSource {

    private final Cache cache;
    private final DataSource upstream;
    private final boolean blockOnCache;
    private final boolean ignoreCacheOnError;

    private String key;
    private RandomAccessFile cachedIn;
    private long cachedRemaining;
    private boolean readingUpstream;
    private File tempFile;
    private OutputStream tempOut;
    private boolean upstreamEnded;

    /** blockOnCache: single process here, so nothing ever waits for the cache. */
    public CacheDataSource(Cache cache, DataSource upstream, boolean blockOnCache, boolean ignoreCacheOnError) {
        this.cache = cache;
        this.upstream = upstream;
        this.blockOnCache = blockOnCache;
        this.ignoreCacheOnError = ignoreCacheOnError;
    }

    /**
     * Serves only files cached whole, and keeps a copy only of a stream read from byte 0, with
     * unbounded length, through to its end; the library caches and serves byte ranges, mixing
     * cached and upstream parts.
     */
    @Override
    public long open(DataSpec spec) throws IOException {
        key = spec.key != null ? spec.key : spec.uri.toString();
        upstreamEnded = false;
        File cached = cache.getCachedFile(key);
        if (cached != null) {
            cachedIn = new RandomAccessFile(cached, "r");
            cachedIn.seek(spec.absoluteStreamPosition);
            long available = cached.length() - spec.absoluteStreamPosition;
            cachedRemaining = spec.length == DataSpec.LENGTH_UNBOUNDED ? available : Math.min(available, spec.length);
            return cachedRemaining;
        }
        readingUpstream = true;
        long length = upstream.open(spec);
        if (spec.absoluteStreamPosition == 0 && spec.length == DataSpec.LENGTH_UNBOUNDED) {
            try {
                tempFile = cache.startFile(key);
                tempOut = new FileOutputStream(tempFile);
            } catch (IOException e) {
                dropTemp();
                if (!ignoreCacheOnError) {
                    throw e;
                }
            }
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (cachedIn != null) {
            if (cachedRemaining == 0) {
                return -1;
            }
            int read = cachedIn.read(buffer, offset, (int) Math.min(readLength, cachedRemaining));
            if (read > 0) {
                cachedRemaining -= read;
            }
            return read;
        }
        int read = upstream.read(buffer, offset, readLength);
        if (read == -1) {
            upstreamEnded = true;
        } else if (read > 0 && tempOut != null) {
            try {
                tempOut.write(buffer, offset, read);
            } catch (IOException e) {
                dropTemp();
                if (!ignoreCacheOnError) {
                    throw e;
                }
            }
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        try {
            if (cachedIn != null) {
                cachedIn.close();
            }
            if (readingUpstream) {
                upstream.close();
            }
            if (tempOut != null) {
                tempOut.close();
                tempOut = null;
                if (upstreamEnded) {
                    cache.commitFile(key, tempFile);
                    tempFile = null;
                }
            }
        } finally {
            dropTemp();
            cachedIn = null;
            readingUpstream = false;
        }
    }

    private void dropTemp() {
        if (tempOut != null) {
            try {
                tempOut.close();
            } catch (IOException ignored) {
                // being dropped anyway
            }
            tempOut = null;
        }
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    public boolean isBlockOnCache() {
        return blockOnCache;
    }
}
