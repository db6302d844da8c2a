// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand):
// control command codes the callers switch on (the app also reads 2 as audio off).
package com.netease.nimlib.sdk.avchat.constant;

public final class AVChatControlCommand {
    private AVChatControlCommand() {
    }

    public static final byte NOTIFY_VIDEO_ON = 3;
    public static final byte NOTIFY_VIDEO_OFF = 4;
}
