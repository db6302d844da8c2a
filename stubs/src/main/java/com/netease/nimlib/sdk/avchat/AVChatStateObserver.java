// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.AVChatStateObserver): call state
// events. The stand-in has no media, so it reports only channel and member events (joined, left,
// user joined/left, call established); the media and statistics callbacks are never made.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;

public interface AVChatStateObserver {
    void onJoinedChannel(int code, String audioFile, String videoFile, int extra);

    void onLeaveChannel();

    void onUserJoined(String account);

    void onUserLeave(String account, int event);

    void onProtocolIncompatible(int status);

    void onDisconnectServer();

    void onNetworkQuality(String account, int quality, AVChatNetworkStats stats);

    void onCallEstablished();

    void onDeviceEvent(int code, String desc);

    void onFirstVideoFrameAvailable(String account);

    void onVideoFpsReported(String account, int fps);

    void onVideoFrameResolutionChanged(String account, int width, int height, int rotate);

    boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput);

    boolean onAudioFrameFilter(AVChatAudioFrame frame);

    void onAudioMixingEvent(int event);

    void onAudioRecordingCompletion(String filePath);

    void onAVRecordingCompletion(String account, String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onConnectionTypeChanged(int netType);

    void onFirstVideoFrameRendered(String userAccount);

    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);

    void onSessionStats(AVChatSessionStats sessionStats);

    void onLiveEvent(int event);

    void onAudioDeviceChanged(int device);

    void onTakeSnapshotResult(String account, boolean success, String file);
}
