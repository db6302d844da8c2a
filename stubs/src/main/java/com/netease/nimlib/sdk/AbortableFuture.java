// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.AbortableFuture): the future of a transfer
// (attachment download); abort() succeeds only while the transfer has not finished.
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {
    boolean abort();
}
