// Stand-in for ExoPlayer r1's ID3 PRIV (private data) frame (com.google.android.exoplayer).
package com.google.android.exoplayer.metadata.id3;

public final class PrivFrame extends Id3Frame {

    public static final String ID = "PRIV";

    public final String owner;
    public final byte[] privateData;

    public PrivFrame(String owner, byte[] privateData) {
        super(ID);
        this.owner = owner;
        this.privateData = privateData;
    }
}
