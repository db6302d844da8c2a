package com.garlatro.yunxinkit.event;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * One received IM message, posted by MessageProxy for each message of an incoming batch.
 */
public class IncomingMessageEvent {
    public IMMessage message;

    public IncomingMessageEvent(IMMessage message) {
        this.message = message;
    }
}
