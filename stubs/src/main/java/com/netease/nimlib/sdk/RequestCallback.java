// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.RequestCallback): the result callback of a
// service call; the stand-in calls onSuccess for code 200, onException for a local exception and
// onFailed with the code otherwise.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
