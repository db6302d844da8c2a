// Stand-in support for the NetEase NIM SDK: the future the in-process services return. The outcome
// is kept, so a callback set after the call finished still hears it (on the main thread).
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;

public class FutureImpl<T> implements AbortableFuture<T> {
    private boolean done;
    private boolean aborted;
    private int code;
    private T result;
    private Throwable exception;
    private RequestCallback<T> callback;

    public synchronized void succeed(T result) {
        finish(Codes.OK, result, null);
    }

    public synchronized void fail(int code) {
        finish(code, null, null);
    }

    public synchronized void fail(Throwable exception) {
        finish(Codes.LOCAL_EXCEPTION, null, exception);
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    private void finish(int code, T result, Throwable exception) {
        if (done) {
            return;
        }
        this.done = true;
        this.code = code;
        this.result = result;
        this.exception = exception;
        if (callback != null) {
            deliver(callback);
        }
    }

    @Override
    public synchronized void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
        if (done && callback != null) {
            deliver(callback);
        }
    }

    /**
     * Every future NimClientImpl returns is already finished before the call returns, so abort on
     * one of them gives false and stops nothing, unlike the SDK, where aborting a running login or
     * download cancels it.
     */
    @Override
    public synchronized boolean abort() {
        if (done) {
            return false;
        }
        aborted = true;
        finish(Codes.LOCAL_EXCEPTION, null, new InterruptedException("aborted"));
        return true;
    }

    private void deliver(final RequestCallback<T> cb) {
        final int c = code;
        final T r = result;
        final Throwable e = exception;
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (c == Codes.OK) {
                    cb.onSuccess(r);
                } else if (e != null) {
                    cb.onException(e);
                } else {
                    cb.onFailed(c);
                }
            }
        });
    }
}
