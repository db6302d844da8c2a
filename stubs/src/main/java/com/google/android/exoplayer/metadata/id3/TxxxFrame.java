// Stand-in for ExoPlayer r1's ID3 TXXX (user text) frame (com.google.android.exoplayer).
package com.google.android.exoplayer.metadata.id3;

public final class TxxxFrame extends Id3Frame {

    public static final String ID = "TXXX";

    public final String description;
    public final String value;

    public TxxxFrame(String description, String value) {
        super(ID);
        this.description = description;
        this.value = value;
    }
}
