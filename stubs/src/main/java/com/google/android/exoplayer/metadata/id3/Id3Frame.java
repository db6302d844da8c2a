// Stand-in for ExoPlayer r1's ID3 frame base (com.google.android.exoplayer).
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {

    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }
}
