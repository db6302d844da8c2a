// Stand-in for ExoPlayer r1's DefaultUriDataSource (com.google.android.exoplayer): reads http(s)
// URIs with HttpURLConnection (sending the user agent and a Range header), file paths and file://,
// content:// and asset:/// URIs from the device.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements UriDataSource {

    private final Context context;
    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream in;
    private String uri;
    private long bytesRemaining;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    /**
     * Treats any scheme other than http, https, content and asset as a file path, and reads
     * /android_asset/ paths as files; the library sends unknown schemes to its HTTP source and
     * /android_asset/ paths to its asset source.
     */
    @Override
    public long open(DataSpec spec) throws IOException {
        uri = spec.uri.toString();
        String scheme = spec.uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", userAgent);
            if (spec.absoluteStreamPosition != 0 || spec.length != DataSpec.LENGTH_UNBOUNDED) {
                String range = "bytes=" + spec.absoluteStreamPosition + "-";
                if (spec.length != DataSpec.LENGTH_UNBOUNDED) {
                    range += spec.absoluteStreamPosition + spec.length - 1;
                }
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            // Throws a plain IOException; the library throws InvalidResponseCodeException, an
            // IOException that carries the response code and headers.
            if (code < 200 || code > 299) {
                close();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            in = connection.getInputStream();
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                skipFully(in, spec.absoluteStreamPosition);
            }
            long contentLength = connection.getContentLength();
            bytesRemaining = spec.length != DataSpec.LENGTH_UNBOUNDED ? spec.length
                    : contentLength < 0 ? DataSpec.LENGTH_UNBOUNDED
                    : code == HttpURLConnection.HTTP_PARTIAL ? contentLength : contentLength - spec.absoluteStreamPosition;
        } else {
            if ("content".equals(scheme)) {
                in = context.getContentResolver().openInputStream(spec.uri);
            } else if ("asset".equals(scheme)) {
                String path = spec.uri.getPath();
                in = context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
            } else {
                in = new FileInputStream(spec.uri.getPath());
            }
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            skipFully(in, spec.absoluteStreamPosition);
            bytesRemaining = spec.length != DataSpec.LENGTH_UNBOUNDED ? spec.length
                    : in.available() > 0 && in instanceof FileInputStream ? in.available() : DataSpec.LENGTH_UNBOUNDED;
        }
        return bytesRemaining;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("Position beyond the end");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }
        int toRead = bytesRemaining == DataSpec.LENGTH_UNBOUNDED ? readLength
                : (int) Math.min(bytesRemaining, readLength);
        // Returns -1 when the stream ends before bytesRemaining is used up; the library's HTTP
        // source throws EOFException in that case.
        int read = in.read(buffer, offset, toRead);
        if (read > 0 && bytesRemaining != DataSpec.LENGTH_UNBOUNDED) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        try {
            if (in != null) {
                in.close();
            }
        } finally {
            in = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    @Override
    public String getUri() {
        return uri;
    }
}
