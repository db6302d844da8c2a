// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.Observer): the listener type the in-process
// stand-in calls for status changes, incoming messages, notifications and call events.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T event);
}
