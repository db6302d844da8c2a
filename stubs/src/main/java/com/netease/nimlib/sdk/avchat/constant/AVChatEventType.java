// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.constant.AVChatEventType): kind of a
// call event; control commands arrive as CONTROL_NOTIFICATION.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatEventType {
    CONTROL_NOTIFICATION
}
