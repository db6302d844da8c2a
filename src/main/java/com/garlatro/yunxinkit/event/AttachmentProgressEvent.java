package com.garlatro.yunxinkit.event;

import com.netease.nimlib.sdk.msg.model.AttachmentProgress;

/**
 * Transfer progress of a message attachment, posted by MessageProxy.
 */
public class AttachmentProgressEvent {
    public AttachmentProgress progress;

    public AttachmentProgressEvent(AttachmentProgress progress) {
        this.progress = progress;
    }
}
