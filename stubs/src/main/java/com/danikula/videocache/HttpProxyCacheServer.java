// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula.videocache, served by no
// registry). No local proxy runs: getProxyUrl returns the URL of the cached local file when the
// video is already fully cached, else the original URL, and then fetches the video into the cache
// in the background (once per URL) so a later call finds it. The cache keeps at most
// maxCacheFilesCount files and maxCacheSize bytes, dropping the least recently used first.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {

    private static final String DOWNLOAD_SUFFIX = ".download";

    private final File cacheRoot;
    private final long maxCacheSize;
    private final int maxCacheFilesCount;
    private final Set<String> caching = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private HttpProxyCacheServer(Builder builder) {
        this.cacheRoot = builder.cacheRoot;
        this.maxCacheSize = builder.maxCacheSize;
        this.maxCacheFilesCount = builder.maxCacheFilesCount;
    }

    /** file:// URL of the fully cached copy, or the given URL while it is not cached yet. */
    public String getProxyUrl(String url) {
        File cached = cacheFile(url);
        if (cached.isFile()) {
            cached.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(cached).toString();
        }
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            startCaching(url, cached);
        }
        return url;
    }

    /** Cache file name: MD5 of the URL plus the URL's file extension. */
    File cacheFile(String url) {
        String name = md5(String.valueOf(url));
        String path = url == null ? "" : Uri.parse(url).getLastPathSegment();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot != -1 && dot > path.length() - 6 && dot < path.length() - 1) {
                name = name + path.substring(dot);
            }
        }
        return new File(cacheRoot, name);
    }

    private void startCaching(final String url, final File target) {
        if (!caching.add(url)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File temp = new File(target.getPath() + DOWNLOAD_SUFFIX);
                HttpURLConnection conn = null;
                try {
                    if (!cacheRoot.isDirectory()) {
                        cacheRoot.mkdirs();
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    long expected = conn.getContentLength();
                    long written = 0;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            written += n;
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (expected < 0 || written == expected) {
                        temp.renameTo(target);
                        trim();
                    }
                } catch (Exception ignored) {
                    // not cached this time; the next getProxyUrl tries again
                } finally {
                    temp.delete();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    caching.remove(url);
                }
            }
        });
    }

    /** Drops least recently used files until both limits hold. */
    private void trim() {
        File[] files = cacheRoot.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        int count = 0;
        for (File f : files) {
            if (f.isFile() && !f.getName().endsWith(DOWNLOAD_SUFFIX)) {
                total += f.length();
                count++;
            }
        }
        for (File f : files) {
            if (total <= maxCacheSize && count <= maxCacheFilesCount) {
                break;
            }
            if (f.isFile() && !f.getName().endsWith(DOWNLOAD_SUFFIX)) {
                long len = f.length();
                if (f.delete()) {
                    total -= len;
                    count--;
                }
            }
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    public static final class Builder {
        private File cacheRoot;
        private long maxCacheSize = 512L * 1024 * 1024;
        private int maxCacheFilesCount = Integer.MAX_VALUE;

        public Builder(Context context) {
            this.cacheRoot = new File(context.getApplicationContext() != null
                    ? context.getApplicationContext().getCacheDir() : context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            this.cacheRoot = file;
            return this;
        }

        public Builder maxCacheSize(long bytes) {
            this.maxCacheSize = bytes;
            return this;
        }

        /**
         * Here the file-count limit is kept alongside the size limit, and trim enforces both. In
         * the library, this call replaces the disk-usage policy, so after it only the file count
         * is limited.
         */
        public Builder maxCacheFilesCount(int count) {
            this.maxCacheFilesCount = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
