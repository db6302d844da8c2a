/*
 * Holds one shared Camera for the whole process behind a lazily created singleton. register opens
 * the camera on a new thread while holding the instance lock, which getCamera and release also
 * take, so they never see it half opened. It then posts onCameraOpened to the main looper only if
 * a camera is held. When a camera is already open, register reuses it and notifies the listener
 * again.
 */
package com.ralvilin.doctor.activity.capture;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide owner of the hardware camera. register opens the camera off the UI thread and tells
 * the listener on the UI thread once it is open.
 */
public class CameraStateManager {
    private static final Logger logger = LoggerFactory.getLogger(CameraStateManager.class);
    private static CameraStateManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera camera;

    private CameraStateManager() {
    }

    /**
     * Synchronized on the class, so two first callers cannot create two instances.
     */
    public static synchronized CameraStateManager getInstance() {
        if (instance == null) {
            instance = new CameraStateManager();
        }
        return instance;
    }

    public void register(final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean opened;
                synchronized (CameraStateManager.this) {
                    if (camera == null) {
                        try {
                            camera = Camera.open();
                        } catch (RuntimeException e) {
                            logger.error("Open camera failed.", e);
                        }
                    }
                    opened = camera != null;
                }
                if (opened && listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCameraOpened();
                        }
                    });
                }
            }
        }).start();
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized void release() {
        if (camera != null) {
            // The preview callback is detached and the preview stopped before the camera is
            // released. Nulling the field lets the next register open a new camera and turns a
            // second release into a no-op.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public interface Listener {
        void onCameraOpened();
    }
}
