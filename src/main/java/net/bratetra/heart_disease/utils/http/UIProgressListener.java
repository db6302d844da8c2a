/*
 * Adapts ProgressListener callbacks, which may arrive on any thread, into onUIStart, onUIProgress
 * and onUIFinish calls on the main thread through an internal ProgressHandler. The first
 * onProgress queues START, every call queues UPDATE, and a call with done true adds FINISH. A
 * single done call on a fresh instance therefore yields START, UPDATE, FINISH in that order. Only
 * onUIProgress must be implemented.
 */
package net.bratetra.heart_disease.utils.http;

import android.os.Handler;
import android.os.Message;

public abstract class UIProgressListener implements ProgressListener {
    private final Handler mHandler;
    /**
     * Set on the first onProgress and never reset, so a reused instance sends START only once.
     */
    private boolean isFirst = false;

    public UIProgressListener() {
        mHandler = new UIHandler(this);
    }

    @Override
    public void onProgress(long currentBytes, long contentLength, boolean done) {
        if (!isFirst) {
            isFirst = true;
            Message startMsg = Message.obtain();
            // Each message carries its own ProgressModel built from the values of this call.
            startMsg.obj = new ProgressModel(currentBytes, contentLength, done);
            startMsg.what = ProgressHandler.START;
            mHandler.sendMessage(startMsg);
        }
        Message message = Message.obtain();
        message.obj = new ProgressModel(currentBytes, contentLength, done);
        message.what = ProgressHandler.UPDATE;
        mHandler.sendMessage(message);

        if (done) {
            Message endMsg = Message.obtain();
            endMsg.obj = new ProgressModel(currentBytes, contentLength, done);
            endMsg.what = ProgressHandler.FINISH;
            mHandler.sendMessage(endMsg);
        }
    }

    public void onUIStart(long currentBytes, long contentLength, boolean done) {

    }

    public abstract void onUIProgress(long currentBytes, long contentLength, boolean done);

    public void onUIFinish(long currentBytes, long contentLength, boolean done) {

    }

    /**
     * Static nested class, so it holds no implicit reference to the outer listener; it reaches the
     * listener only through ProgressHandler's weak reference.
     */
    private static class UIHandler extends ProgressHandler {


        public UIHandler(UIProgressListener uiProgressListener) {
            super(uiProgressListener);
        }

        @Override
        public void start(UIProgressListener listener, long currentBytes, long contentLength, boolean done) {
            if (null != listener) {
                listener.onUIStart(currentBytes, contentLength, done);
            }
        }

        @Override
        public void finish(UIProgressListener listener, long currentBytes, long contentLength, boolean done) {
            if (null != listener) {
                listener.onUIFinish(currentBytes, contentLength, done);
            }
        }

        @Override
        public void progress(UIProgressListener listener, long currentBytes, long contentLength, boolean done) {
            if (null != listener) {
                listener.onUIProgress(currentBytes, contentLength, done);
            }
        }
    }
}
