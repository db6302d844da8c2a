package com.ralvilin.doctor.activity.capture.callback;

import android.graphics.Bitmap;

/**
 * Results of XCameraView: a photo taken by a tap, or a short video recorded by a long press.
 */
public interface XCameraCallback {
    void onPhotoTaken(Bitmap bitmap);

    /**
     * @param path       the recorded video file
     * @param firstFrame the video's first frame, null when it can't be read
     */
    void onVideoSaved(String path, Bitmap firstFrame);
}
