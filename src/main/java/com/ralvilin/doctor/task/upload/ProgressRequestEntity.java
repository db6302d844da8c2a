/*
 * A multipart request entity that reports upload progress. writeRequest wraps the connection's
 * stream in a ProgressOutputStream, which passes each write through and then gives the listener
 * the running byte count. That count covers boundaries and headers as well as file data.
 */
package com.ralvilin.doctor.task.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class ProgressRequestEntity extends MultipartRequestEntity {

    private final ProgressListener listener;

    /**
     * listener must be non-null, because every write calls it.
     */
    public ProgressRequestEntity(final Part[] parts, final HttpMethodParams params, final ProgressListener listener) {
        super(parts, params);
        this.listener = listener;
    }

    @Override
    public void writeRequest(final OutputStream out) throws IOException {
        // A new wrapper is made on each call, so the count restarts at zero if the body is written
        // again.
        super.writeRequest(new ProgressOutputStream(out, listener));
    }

    public interface ProgressListener {
        void onProgress(long length);
    }

    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long written;

        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.written = 0l;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            written++;
            listener.onProgress(written);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            out.write(b, off, len);
            written += len;
            listener.onProgress(written);
        }
    }
}
