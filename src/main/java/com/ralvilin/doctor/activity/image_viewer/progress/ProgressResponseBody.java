/*
 * Wraps an OkHttp response body so every read of its source reports the running byte count and the
 * body's length to a ProgressListener, passing type and length through from the wrapped body.
 */
package com.ralvilin.doctor.activity.image_viewer.progress;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private ResponseBody body;

    private ProgressListener listener;

    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    private Source wrapSource(Source source){
        return new ForwardingSource(source){

            long totalRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // End of stream returns -1, which adds nothing and sets done; reads of 8192 and
                // 4000 then -1 report 8192, 12192, then 12192 with done true.
                totalRead+=bytesRead != -1 ? bytesRead : 0;
                if(listener != null){
                    listener.onProgress(totalRead,body.contentLength(),bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        // An IOException from the wrapped body leaves the length at 0.
        long length = 0;
        try {
            length = body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }

    @Override
    public BufferedSource source() {
        // The wrapper is built once and cached, so the running total survives repeated source
        // calls.
        if (bufferedSource == null) {
            try {
                bufferedSource = Okio.buffer(wrapSource(body.source()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bufferedSource;
    }
}
