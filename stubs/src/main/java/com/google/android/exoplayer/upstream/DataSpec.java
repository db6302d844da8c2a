// Stand-in for ExoPlayer r1's DataSpec (com.google.android.exoplayer): which bytes of which URI to read.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

    public static final long LENGTH_UNBOUNDED = -1;

    public final Uri uri;
    public final long absoluteStreamPosition;
    public final long length;
    /** Cache key; null means the URI is the key. */
    public final String key;

    public DataSpec(Uri uri) {
        this(uri, 0, LENGTH_UNBOUNDED, null);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.length = length;
        this.key = key;
    }
}
