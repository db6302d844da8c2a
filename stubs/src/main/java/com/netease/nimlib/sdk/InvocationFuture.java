// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.InvocationFuture): what a service call
// returns; the callback hears the outcome, at once if the call has already finished.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
