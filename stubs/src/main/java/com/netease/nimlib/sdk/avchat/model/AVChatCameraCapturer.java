// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer): the
// camera source of the local video; the stand-in opens no camera and only tracks which one is chosen.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatCameraCapturer {
    /** 1 for the front camera (the starting one), 0 for the back one. */
    private int camera = 1;

    /** Swaps front and back; returns the camera now chosen. */
    public int switchCamera() {
        camera = 1 - camera;
        return camera;
    }
}
