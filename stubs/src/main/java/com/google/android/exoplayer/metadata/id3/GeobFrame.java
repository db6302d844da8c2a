// Stand-in for ExoPlayer r1's ID3 GEOB (encapsulated object) frame (com.google.android.exoplayer).
package com.google.android.exoplayer.metadata.id3;

public final class GeobFrame extends Id3Frame {

    public static final String ID = "GEOB";

    public final String mimeType;
    public final String filename;
    public final String description;
    public final byte[] data;

    public GeobFrame(String mimeType, String filename, String description, byte[] data) {
        super(ID);
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
        this.data = data;
    }
}
