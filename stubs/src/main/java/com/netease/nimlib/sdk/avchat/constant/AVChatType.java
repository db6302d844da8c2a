// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.constant.AVChatType): call kind.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    VIDEO
}
