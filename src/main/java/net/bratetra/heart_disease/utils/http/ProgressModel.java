/*
 * Immutable progress snapshot: the constructor sets all three values once and the class only reads
 * them afterwards. Nothing checks that currentBytes stays within contentLength or that done agrees
 * with the two counts.
 */
package net.bratetra.heart_disease.utils.http;

import java.io.Serializable;

/**
 * One progress report: currentBytes of contentLength, done on the last one.
 */
public class ProgressModel implements Serializable {
    private long currentBytes;
    private long contentLength;
    private boolean done;

    public ProgressModel(long currentBytes, long contentLength, boolean done) {
        this.currentBytes = currentBytes;
        this.contentLength = contentLength;
        this.done = done;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getContentLength() {
        return contentLength;
    }

    public boolean isDone() {
        return done;
    }
}
