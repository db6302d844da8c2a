// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.model.AVChatControlEvent): a control
// command another room member sent; the account is the sender's.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

import java.io.Serializable;

public class AVChatControlEvent implements Serializable {
    private final AVChatEventType eventType;
    private final AVChatData data;
    private final byte controlCommand;

    public AVChatControlEvent(AVChatEventType eventType, AVChatData data, byte controlCommand) {
        this.eventType = eventType;
        this.data = data;
        this.controlCommand = controlCommand;
    }

    public String getAccount() {
        return data == null ? null : data.getAccount();
    }

    public byte getControlCommand() {
        return controlCommand;
    }
}
