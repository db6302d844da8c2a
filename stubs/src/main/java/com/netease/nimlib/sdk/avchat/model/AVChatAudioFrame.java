// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame): a raw audio frame. A type only: the
// stand-in has no media, so it never reports one.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatAudioFrame {
}
