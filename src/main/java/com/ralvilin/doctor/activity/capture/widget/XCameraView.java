/*
 * A capture screen built in code: a full-size preview surface, a back button and a round shutter.
 * A tap takes a rotated photo and a long press records an MP4 until the finger lifts, with results
 * going to XCameraCallback. CameraStateManager owns the camera. openCamera waits for the surface
 * and notifyCameraOpened marks the camera ready; startPreview runs only once both have happened,
 * in either order. closeCamera ends any recording, detaches from the surface and releases the
 * shared camera.
 */
package com.ralvilin.doctor.activity.capture.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvilin.doctor.activity.capture.CameraStateManager;
import com.ralvilin.doctor.activity.capture.callback.XCameraCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Capture view: a camera preview with a back button and a shutter. A tap on the shutter takes a
 * photo, a long press records a short video until the shutter is released. The camera itself is
 * opened by CameraStateManager; the preview starts once both the camera and the surface are ready.
 */
public class XCameraView extends FrameLayout implements SurfaceHolder.Callback {
    private static final Logger logger = LoggerFactory.getLogger(XCameraView.class);
    /**
     * The screen is portrait and a back camera sensor is mounted landscape.
     */
    private static final int SENSOR_ORIENTATION = 90;

    private SurfaceView surfaceView;
    private ImageView backButton;
    private View captureButton;
    private XCameraCallback callback;
    /**
     * Video bit rate in bits per second, passed to setVideoEncodingBitRate; the default is 1.6
     * Mbit/s.
     */
    private int mediaQuality = 1600000;
    /**
     * Last device rotation in degrees from onRotationChanged, added to the sensor angle for photos
     * and videos.
     */
    private int rotation = 0;
    /**
     * surfaceReady, cameraOpened and previewing together gate startPreview; previewing also gates
     * takePicture and startRecord.
     */
    private boolean surfaceReady = false;
    private boolean cameraOpened = false;
    private boolean previewing = false;
    /**
     * Non-null only while recording. takePicture, startRecord and the touch listener use it as the
     * recording flag.
     */
    private MediaRecorder recorder;
    private String videoPath;

    public XCameraView(Context context) {
        this(context, null);
    }

    public XCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Sizes below are in dp and are multiplied by density, so at density 3 the 72 dp shutter
        // is 216 px across.
        float density = getResources().getDisplayMetrics().density;

        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        backButton = new ImageView(getContext());
        backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        LayoutParams backParams = new LayoutParams((int) (48 * density), (int) (48 * density),
                Gravity.BOTTOM | Gravity.LEFT);
        backParams.setMargins((int) (40 * density), 0, 0, (int) (40 * density));
        addView(backButton, backParams);

        GradientDrawable shutter = new GradientDrawable();
        shutter.setShape(GradientDrawable.OVAL);
        shutter.setColor(Color.WHITE);
        shutter.setStroke((int) (6 * density), Color.LTGRAY);
        captureButton = new View(getContext());
        captureButton.setBackgroundDrawable(shutter);
        LayoutParams captureParams = new LayoutParams((int) (72 * density), (int) (72 * density),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        captureParams.setMargins(0, 0, 0, (int) (28 * density));
        addView(captureButton, captureParams);

        captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        // Returning true consumes the long press, so lifting the finger afterwards does not also
        // fire the click and take a photo.
        captureButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startRecord();
                return true;
            }
        });
        captureButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Ends a recording when the finger lifts or the gesture is cancelled. Returning
                // false lets the click and long-press listeners still receive the event.
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && recorder != null) {
                    stopRecord();
                }
                return false;
            }
        });
    }

    public void setMediaQuality(int bitRate) {
        this.mediaQuality = bitRate;
    }

    public void setLeftClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setXCameraCallback(XCameraCallback callback) {
        this.callback = callback;
    }

    /**
     * Turns the buttons upright for the device rotation, and keeps it for the next photo or video.
     */
    public void onRotationChanged(int rotate, int lastRotate) {
        // The buttons turn by the opposite angle so they stay upright as the device turns.
        this.rotation = rotate;
        backButton.setRotation(-rotate);
        captureButton.setRotation(-rotate);
    }

    /**
     * Waits for the preview surface; the camera comes from CameraStateManager.
     */
    public void openCamera() {
        // The surface callback starts the preview once the surface exists; notifyCameraOpened
        // covers the case where the camera is ready second.
        surfaceView.getHolder().addCallback(this);
    }

    public void notifyCameraOpened() {
        cameraOpened = true;
        startPreview();
    }

    public void closeCamera() {
        if (recorder != null) {
            releaseRecorder();
        }
        // Detaching first keeps a later surfaceCreated from restarting the preview on a camera
        // that is about to be released.
        surfaceView.getHolder().removeCallback(this);
        previewing = false;
        cameraOpened = false;
        CameraStateManager.getInstance().release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        Camera camera = CameraStateManager.getInstance().getCamera();
        // Stops the preview only if this view started it; the flag is cleared either way so a new
        // surface can start it again.
        if (camera != null && previewing) {
            camera.stopPreview();
        }
        previewing = false;
    }

    private void startPreview() {
        Camera camera = CameraStateManager.getInstance().getCamera();
        // Returns quietly until both the camera and the surface are ready, and does nothing while
        // a preview is already running, so repeated calls are harmless.
        if (!cameraOpened || !surfaceReady || previewing || camera == null) {
            return;
        }
        try {
            camera.setDisplayOrientation(SENSOR_ORIENTATION);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            logger.error("Start preview failed.", e);
        }
    }

    private int outputRotation() {
        // For example, rotation 90 gives (90 + 90) % 360 = 180, and rotation 270 gives 0, in which
        // case takePicture skips the rotation matrix.
        return (SENSOR_ORIENTATION + rotation) % 360;
    }

    private void takePicture() {
        Camera camera = CameraStateManager.getInstance().getCamera();
        // No photo while recording or before the preview runs.
        if (camera == null || !previewing || recorder != null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Taking a picture stops the camera preview, so the flag is cleared. If decoding
                // fails, the preview is restarted so capture can go on.
                previewing = false;
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    logger.debug("No picture data.");
                    startPreview();
                    return;
                }
                int degree = outputRotation();
                if (degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    // Builds a rotated, filtered copy of the whole decoded picture.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                if (callback != null) {
                    callback.onPhotoTaken(bitmap);
                }
            }
        });
    }

    private void startRecord() {
        Camera camera = CameraStateManager.getInstance().getCamera();
        if (camera == null || !previewing || recorder != null) {
            return;
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The file name is a timestamp down to the second, placed in the public DCIM/Camera
        // folder.
        videoPath = new File(folder, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".mp4")
                .getAbsolutePath();
        // The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks it
        // again.
        camera.unlock();
        recorder = new MediaRecorder();
        try {
            recorder.setCamera(camera);
            // MediaRecorder needs this order: sources, then output format, then encoders and
            // settings, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncodingBitRate(mediaQuality);
            // Stores the rotation in the MP4 so players show the video upright, matching how
            // photos are rotated.
            recorder.setOrientationHint(outputRotation());
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.setOutputFile(videoPath);
            recorder.prepare();
            recorder.start();
            logger.debug("Recording to {}.", videoPath);
        } catch (IOException | RuntimeException e) {
            logger.error("Start record failed.", e);
            releaseRecorder();
        }
    }

    private void stopRecord() {
        boolean saved = true;
        try {
            // stop throws when no valid data was recorded, for example after a very short press.
            // The partial file is then deleted and no callback is made.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no valid video.
            saved = false;
        }
        releaseRecorder();
        File file = new File(videoPath);
        if (!saved) {
            file.delete();
            return;
        }
        // The thumbnail can be null; it is passed on as the callback's firstFrame.
        Bitmap firstFrame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (callback != null) {
            callback.onVideoSaved(videoPath, firstFrame);
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // reset before release, then the field is nulled to end the recording state.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        Camera camera = CameraStateManager.getInstance().getCamera();
        if (camera != null) {
            // Relocks the camera for this process so preview and photos can use it again; this
            // runs even when no recorder was held.
            camera.lock();
        }
    }
}
