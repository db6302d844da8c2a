// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.AVChatCallback): outcome of an
// AVChat call (room create/join/leave, control command).
package com.netease.nimlib.sdk.avchat;

public interface AVChatCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
