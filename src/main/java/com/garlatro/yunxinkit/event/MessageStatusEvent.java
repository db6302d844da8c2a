package com.garlatro.yunxinkit.event;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * A message whose send or attachment state changed, posted by MessageProxy.
 */
public class MessageStatusEvent {
    public IMMessage message;

    public MessageStatusEvent(IMMessage message) {
        this.message = message;
    }
}
