/*
 * Main-thread Handler that turns START, UPDATE and FINISH messages carrying a ProgressModel into
 * calls to the abstract start, progress and finish methods. The listener is held through a
 * WeakReference, so once it has been garbage-collected, queued messages are dropped rather than
 * delivered. Subclasses decide what each call does with the listener.
 */
package net.bratetra.heart_disease.utils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class ProgressHandler extends Handler {

    public static final int UPDATE = 0x01;
    public static final int START = 0x02;
    public static final int FINISH = 0x03;
    /**
     * Weak so queued messages do not keep the listener, or anything it references, alive.
     */
    private final WeakReference<UIProgressListener> mUIProgressListenerWeakReference;

    public ProgressHandler(UIProgressListener uiProgressListener) {
        // Binding to the main Looper runs handleMessage on the UI thread, whichever thread sends
        // the messages.
        super(Looper.getMainLooper());
        mUIProgressListenerWeakReference = new WeakReference<UIProgressListener>(uiProgressListener);
    }

    @Override
    public void handleMessage(Message message) {
        UIProgressListener uiProgressListener;
        switch (message.what) {
            case UPDATE:
                uiProgressListener = mUIProgressListenerWeakReference.get();
                if (null != uiProgressListener) {
                    // For these three codes obj must be a ProgressModel; any other type fails the
                    // cast.
                    ProgressModel progressModel = (ProgressModel) message.obj;
                    progress(uiProgressListener, progressModel.getCurrentBytes(), progressModel.getContentLength(), progressModel.isDone());
                }
                break;
            case START:
                uiProgressListener = mUIProgressListenerWeakReference.get();
                if (null != uiProgressListener) {
                    ProgressModel progressModel = (ProgressModel) message.obj;
                    start(uiProgressListener, progressModel.getCurrentBytes(), progressModel.getContentLength(), progressModel.isDone());
                }
                break;
            case FINISH:
                uiProgressListener = mUIProgressListenerWeakReference.get();
                if (null != uiProgressListener) {
                    ProgressModel progressModel = (ProgressModel) message.obj;
                    finish(uiProgressListener, progressModel.getCurrentBytes(), progressModel.getContentLength(), progressModel.isDone());
                }
                break;
            default:
                // Unknown codes go to the base Handler, whose handleMessage does nothing.
                super.handleMessage(message);
                break;
        }
    }

    public abstract void finish(UIProgressListener listener, long currentBytes, long contentLength, boolean done);

    public abstract void progress(UIProgressListener listener, long currentBytes, long contentLength, boolean done);

    public abstract void start(UIProgressListener listener, long currentBytes, long contentLength, boolean done);
}
