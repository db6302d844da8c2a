/*
 * Implements every AVChatStateObserver callback as an empty method, so a subclass can override
 * only the events it needs and still be registered as a full observer. Channel, user, network,
 * device, video frame, audio, recording, storage, speaker, statistics, live and snapshot events
 * all default to no-ops.
 */
package com.garlatro.yunxinkit.util;

import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;

public class AVChatStateAdapter implements AVChatStateObserver {
    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int extra) {

    }

    @Override
    public void onLeaveChannel() {

    }

    @Override
    public void onUserJoined(String account) {

    }

    @Override
    public void onUserLeave(String account, int event) {

    }

    @Override
    public void onProtocolIncompatible(int status) {

    }

    @Override
    public void onDisconnectServer() {

    }

    @Override
    public void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {

    }

    @Override
    public void onCallEstablished() {

    }

    @Override
    public void onDeviceEvent(int code, String desc) {

    }

    @Override
    public void onFirstVideoFrameAvailable(String account) {

    }

    @Override
    public void onVideoFpsReported(String account, int fps) {

    }

    @Override
    public void onVideoFrameResolutionChanged(String account, int width, int height, int rotate) {

    }

    /**
     * Returns false and leaves the frame as it is; a subclass that processes frames overrides this
     * and returns its own result.
     */
    @Override
    public boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput) {
        return false;
    }

    /**
     * Same default as the video filter: the audio frame is left unchanged and false is returned.
     */
    @Override
    public boolean onAudioFrameFilter(AVChatAudioFrame frame) {
        return false;
    }

    @Override
    public void onAudioMixingEvent(int event) {

    }

    @Override
    public void onAudioRecordingCompletion(String filePath) {

    }

    @Override
    public void onAVRecordingCompletion(String account, String filePath) {

    }

    @Override
    public void onLowStorageSpaceWarning(long availableSize) {

    }

    @Override
    public void onConnectionTypeChanged(int netType) {

    }


    @Override
    public void onFirstVideoFrameRendered(String userAccount) {

    }

    /**
     * Speaker reports are dropped here; a subclass must override this to use the reporting that
     * AVChatHelper.joinRoom switches on through KEY_AUDIO_REPORT_SPEAKER.
     */
    @Override
    public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {

    }

    @Override
    public void onSessionStats(AVChatSessionStats sessionStats) {

    }

    @Override
    public void onLiveEvent(int event) {

    }

    @Override
    public void onAudioDeviceChanged(int device) {

    }

    @Override
    public void onTakeSnapshotResult(String account, boolean success, String file) {

    }
}
