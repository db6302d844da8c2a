// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.model.AVChatVideoCapturerFactory):
// makes the camera capturer.
package com.netease.nimlib.sdk.avchat.model;

public final class AVChatVideoCapturerFactory {
    private AVChatVideoCapturerFactory() {
    }

    public static AVChatCameraCapturer createCameraCapturer() {
        return new AVChatCameraCapturer();
    }
}
