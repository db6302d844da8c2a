/*
 * Callback for bytes read so far, total length, and end of stream.
 */
package com.ralvilin.doctor.activity.image_viewer.progress;

public interface ProgressListener {
    void onProgress(long bytesRead, long contentLength, boolean done);
}
