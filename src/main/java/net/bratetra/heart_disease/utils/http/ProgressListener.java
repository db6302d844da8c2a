/*
 * Callback for transfer progress in bytes, with done set on the last report.
 */
package net.bratetra.heart_disease.utils.http;

public interface ProgressListener {

    void onProgress(long currentBytes, long contentLength, boolean done);
}
