// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.AVChatManager): multi-party video
// rooms without media. Rooms live in the in-process NimServer; create/join/leave and control commands
// answer through the same callbacks and observers as the SDK (see com.netease.nimlib.standin.AvChatClient).
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.standin.AvChatClient;

public class AVChatManager {
    private static final AVChatManager instance = new AVChatManager();

    public static AVChatManager getInstance() {
        return instance;
    }

    private final AvChatClient client = AvChatClient.get();

    private AVChatManager() {
    }

    public boolean enableRtc() {
        return client.enableRtc();
    }

    public boolean disableRtc() {
        return client.disableRtc();
    }

    public boolean enableVideo() {
        return client.enableVideo();
    }

    public <T> void setParameter(AVChatParameters.Key<T> key, T value) {
        client.setParameter(key, value);
    }

    public void setVideoQualityStrategy(boolean preferQuality) {
        client.setVideoQualityStrategy(preferQuality);
    }

    public void setupVideoCapturer(AVChatCameraCapturer capturer) {
        client.setupVideoCapturer(capturer);
    }

    /**
     * In this stub mirror and scalingType are ignored and nothing is drawn, unlike the SDK, which
     * mirrors and scales the local video by them.
     */
    public boolean setupLocalVideoRender(AVChatSurfaceViewRenderer render, boolean mirror, int scalingType) {
        return client.setupRender(null, render);
    }

    /**
     * The remote render also ignores mirror and scalingType here, unlike the SDK.
     */
    public boolean setupRemoteVideoRender(String account, AVChatSurfaceViewRenderer render, boolean mirror, int scalingType) {
        return client.setupRender(account, render);
    }

    /**
     * webRTCCompat is ignored in this stub, unlike the SDK, which uses it to set the room's WebRTC
     * compatibility.
     */
    public void createRoom(String roomName, String extra, boolean webRTCCompat, AVChatCallback<AVChatChannelInfo> callback) {
        client.createRoom(roomName, extra, callback);
    }

    public void joinRoom2(String roomName, AVChatType type, AVChatCallback<AVChatData> callback) {
        client.joinRoom(roomName, type, callback);
    }

    public void leaveRoom2(String roomName, AVChatCallback<Void> callback) {
        client.leaveRoom(roomName, callback);
    }

    public void muteLocalVideo(boolean mute) {
        client.muteLocalVideo(mute);
    }

    public boolean isLocalVideoMuted() {
        return client.isLocalVideoMuted();
    }

    public void muteLocalAudio(boolean mute) {
        client.muteLocalAudio(mute);
    }

    public boolean isLocalAudioMuted() {
        return client.isLocalAudioMuted();
    }

    public boolean startVideoPreview() {
        return client.startVideoPreview();
    }

    public boolean stopVideoPreview() {
        return client.stopVideoPreview();
    }

    public void sendControlCommand(long chatId, byte command, AVChatCallback<Void> callback) {
        client.sendControlCommand(chatId, command, callback);
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        client.observeState(observer, register);
    }

    public void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register) {
        client.observeControl(observer, register);
    }
}
