/*
 * Shows the preview of whichever Camera it is handed, but never opens or releases a camera itself.
 * The SurfaceHolder callbacks keep that preview tied to the surface: they start it when the
 * surface is created, restart it on resize and stop it when the surface goes away.
 */
package net.bratetra.heart_disease.activity.capture;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the camera it is given. setCamera(null) detaches it; changeCamera stops
 * the old preview and starts the new camera's on the same surface.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private final SurfaceHolder mHolder;
    private Camera mCamera;

    public CameraPreview(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Unlike changeCamera, this does not stop the old camera's preview. The new one starts only if
     * the surface is already valid; otherwise surfaceCreated starts it later.
     */
    public void setCamera(Camera camera) {
        if (mCamera == camera) {
            return;
        }
        mCamera = camera;
        if (mCamera != null && mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
            startPreview();
        }
    }

    /**
     * The preview starts without checking the surface; if it is not ready, startPreview logs the
     * failure.
     */
    public void changeCamera(Camera camera) {
        if (mCamera != null && mCamera != camera) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "changeCamera", e);
            }
        }
        mCamera = camera;
        if (mCamera != null) {
            startPreview();
        }
    }

    /**
     * Failures are only logged, so callers never see an exception from here.
     */
    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is stopped and restarted because the surface's size or format has changed.
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "surfaceDestroyed", e);
            }
        }
    }
}
