// Stand-in for ExoPlayer r1's subtitle cue (com.google.android.exoplayer): a piece of text to show.
package com.google.android.exoplayer.text;

public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
