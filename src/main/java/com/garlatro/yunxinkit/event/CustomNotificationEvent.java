package com.garlatro.yunxinkit.event;

import com.netease.nimlib.sdk.msg.model.CustomNotification;

/**
 * A received pass-through notification, posted by MessageProxy.
 */
public class CustomNotificationEvent {
    public CustomNotification notification;

    public CustomNotificationEvent(CustomNotification notification) {
        this.notification = notification;
    }
}
