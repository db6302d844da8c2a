// Stand-in for ExoPlayer r1's UriDataSource (com.google.android.exoplayer): a DataSource that knows
// the URI it reads.
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {
    String getUri();
}
