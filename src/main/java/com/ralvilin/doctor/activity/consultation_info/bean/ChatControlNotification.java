/*
 * Wraps an account and a command byte as a control-notification event, passing
 * CONTROL_NOTIFICATION and no chat data to the parent; getAccount answers from the stored field.
 */
package com.ralvilin.doctor.activity.consultation_info.bean;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;

public final class ChatControlNotification extends AVChatControlEvent {
    private String account;
    private ChatControlNotification(AVChatEventType event, AVChatData info, byte controlCommand) {
        super(event, info, controlCommand);
    }

    public ChatControlNotification(String account, byte controlCommand) {
        this(AVChatEventType.CONTROL_NOTIFICATION, null, controlCommand);
        // A null account is stored as the text "null".
        this.account = account+"";
    }

    @Override
    public String getAccount() {
        return account;
    }
}
