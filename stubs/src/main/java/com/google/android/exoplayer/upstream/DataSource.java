// Stand-in for ExoPlayer r1's DataSource (com.google.android.exoplayer): a readable byte source.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    /** Opens the source; returns the number of bytes that can be read, or DataSpec.LENGTH_UNBOUNDED. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
