/*
 * Decorates another RequestBody. It passes contentType and contentLength through unchanged and
 * routes writeTo through a counting sink. That sink calls the listener after every chunk with the
 * running total, the body length and a done flag.
 */
package net.bratetra.heart_disease.utils.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body and reports to the listener how many of its bytes have been written.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody requestBody;
    private final ProgressListener progressListener;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener) {
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A fresh counting sink is built on each writeTo call, so the count restarts at zero if
        // the body is written a second time.
        BufferedSink bufferedSink = Okio.buffer(counting(sink));
        requestBody.writeTo(bufferedSink);
        // Bytes still sitting in the Okio buffer reach the counting sink only on flush. Without
        // this call, the final chunk might never be counted or reported.
        bufferedSink.flush();
    }

    private Sink counting(Sink sink) {
        return new ForwardingSink(sink) {
            // The counters live in this anonymous sink, so they are not shared between writes of
            // the same body.
            long bytesWritten = 0L;
            long contentLength = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is fetched on the first chunk. If the wrapped body reports 0, it is
                // asked again on every chunk.
                if (contentLength == 0) {
                    contentLength = ProgressRequestBody.this.contentLength();
                }
                bytesWritten += byteCount;
                if (progressListener != null) {
                    // done is true only when the total equals the length exactly. A length of 1000
                    // written as 600 then 400 reports (600,1000,false) then (1000,1000,true). An
                    // unknown length of -1 never reports done.
                    progressListener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
                }
            }
        };
    }
}
