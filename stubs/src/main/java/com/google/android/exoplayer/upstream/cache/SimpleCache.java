// Stand-in for ExoPlayer r1's SimpleCache (com.google.android.exoplayer): a cache of whole streams as
// files in one directory, named by the MD5 of their key, with the evictor told of each new file.
package com.google.android.exoplayer.upstream.cache;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class SimpleCache implements Cache {

    static final String SUFFIX = ".exo";

    private final File cacheDir;
    private final CacheEvictor evictor;

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
    }

    /**
     * Names files by the MD5 of the key, as 32 hex digits, or by the key's hash code if hashing
     * fails; the library's SimpleCache stores byte ranges in files named from the escaped key and
     * position.
     */
    private static String name(String key) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            return Integer.toHexString(key.hashCode());
        }
    }

    @Override
    public synchronized File getCachedFile(String key) {
        File f = new File(cacheDir, name(key) + SUFFIX);
        if (!f.isFile()) {
            return null;
        }
        f.setLastModified(System.currentTimeMillis());
        return f;
    }

    @Override
    public synchronized File startFile(String key) throws IOException {
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Cannot create " + cacheDir);
        }
        return new File(cacheDir, name(key) + "." + System.nanoTime() + ".tmp");
    }

    @Override
    public synchronized void commitFile(String key, File file) throws IOException {
        File target = new File(cacheDir, name(key) + SUFFIX);
        if (!file.renameTo(target)) {
            throw new IOException("Cannot commit " + file);
        }
        evictor.onFileCommitted(this, target);
    }

    @Override
    public File getCacheDir() {
        return cacheDir;
    }
}
