/*
 * Camera capture screen. onCreate builds the buttons and puts a CameraPreview inside the layout's
 * frame, onResume opens the back camera and binds it to the preview, and onPause releases both, so
 * the camera is held only while the activity is in the foreground. The capture button calls
 * takePicture with this as the JPEG callback. onPictureTaken decodes the bytes, rotates them
 * through CameraUtils for mCameraId, saves a timestamped file in the camera directory and opens
 * ShowPhotoActivity with its path. The flash and switch buttons act on the open mCamera, while
 * mCameraId and flashStatus are state shared by these handlers and the rotation step.
 */
package net.bratetra.heart_disease.activity.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.utils.CameraUtils;
import net.bratetra.heart_disease.utils.Dir;

public class CaptureActivity extends Activity implements Camera.PictureCallback, View.OnClickListener {

    private CameraPreview mPreview;
    private Camera mCamera;

    /**
     * Set to CAMERA_FACING_BACK by initCamera; switchCamera does not update it.
     */
    private int cameraType = -1;
    /**
     * Index passed to Camera.open; it also picks the rotation applied to captured pictures, so it
     * must match the camera that is open.
     */
    private int mCameraId = 0;

    /**
     * Mirrors the flash mode of the open camera; switchFlash compares it with FLASH_MODE_OFF to
     * choose the next mode.
     */
    private String flashStatus = Camera.Parameters.FLASH_MODE_OFF;

    private ImageView image_flashlight, image_exchangeCamera, image_capture;
    private TextView text_cancel;

    /**
     * Returns null instead of throwing when the camera cannot be opened, so callers get null
     * rather than an exception.
     */
    private Camera getCamera(int id) {
        Camera camera = null;
        try {
            camera = Camera.open(id);
        } catch (Exception exception) {
        }
        return camera;
    }

    private void initCamera() {
        boolean has = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (has) {
            mCameraId = CameraUtils.findBackFacingCamera();
            cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
            // The camera opens only when findBackFacingCamera returned an id that CameraUtils
            // accepts; otherwise mCamera stays null and the capture and flash buttons do nothing.
            if (CameraUtils.isCameraIdValid(mCameraId)) {
                if (safeCameraOpen(mCameraId)) {
                    // Reads the camera's current flash mode so the first toggle starts from the
                    // real state.
                    flashStatus = mCamera.getParameters().getFlashMode();
                    mCamera.startPreview();
                    mPreview.setCamera(mCamera);
                }
            }
        }
    }

    /**
     * Must run before initCamera, which uses mPreview; onCreate calls this, and onResume comes
     * later.
     */
    private void initView() {
        image_flashlight = (ImageView) findViewById(R.id.image_flashlight);
        image_exchangeCamera = (ImageView) findViewById(R.id.image_switchCamera);
        text_cancel = (TextView) findViewById(R.id.text_cancel);
        image_capture = (ImageView) findViewById(R.id.image_capture);

        image_flashlight.setOnClickListener(this);
        image_exchangeCamera.setOnClickListener(this);
        text_cancel.setOnClickListener(this);
        image_capture.setOnClickListener(this);

        mPreview = new CameraPreview(this);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);
    }

    /**
     * Unlike releaseCameraAndPreview, this leaves the preview view holding the released camera;
     * switchCamera hands it the new one right away through changeCamera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Detaches the preview before the camera is released; setting mCamera to null means a second
     * call, such as onPause after onPictureTaken, skips the release.
     */
    private void releaseCameraAndPreview() {
        mPreview.setCamera(null);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** 安全的获取camera */
    private boolean safeCameraOpen(int id) {
        boolean qOpened = false;

        try {
            // Releases any camera this activity already holds, since Camera.open throws while that
            // camera is still open.
            releaseCameraAndPreview();
            mCamera = Camera.open(id);
            qOpened = (mCamera != null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False when open threw; mCamera is then null.
        return qOpened;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_flashlight:
                switchFlash();
                break;
            case R.id.image_switchCamera:
                switchCamera();
                break;
            case R.id.text_cancel:
                finish();
                break;
            case R.id.image_capture:
                if (mCamera != null) {
                    // Only the JPEG callback is given, so onPictureTaken receives compressed image
                    // bytes.
                    mCamera.takePicture(null, null, this);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);

        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        releaseCameraAndPreview();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        // The name is the current time in milliseconds, so each capture gets its own file unless
        // two land in the same millisecond.
        String filename = Dir.getCameraDir() + File.separator + System.currentTimeMillis() + ".jpeg";

        OutputStream fout = null;
        Bitmap rotaBitmap = null;
        try {
            Bitmap sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The rotation depends on mCameraId, so after switchCamera the picture is turned for
            // the camera now in use.
            rotaBitmap = CameraUtils.getInstance().setTakePicktureOrientation(mCameraId, sourceBitmap);
            CameraUtils.getInstance().saveJPGE_After(this, rotaBitmap, filename, 100);

            // Both bitmaps are recycled after saving to free their pixel memory before the next
            // screen opens.
            if (!sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }

            if (!rotaBitmap.isRecycled()) {
                rotaBitmap.recycle();
            }

            // The saved path goes in the "path" extra, which ShowPhotoActivity reads.
            Intent intent = new Intent(this, ShowPhotoActivity.class);
            intent.putExtra("path", filename);
            startActivity(intent);


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CaptureActivity.this, "保存照片失败", Toast.LENGTH_LONG).show();
            // On failure the user sees a toast and the camera is opened again for a retry; return
            // skips the release at the end.
            initCamera();
            return;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // After a successful save the camera is released; onResume opens it again when the user
        // comes back.
        releaseCameraAndPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        initCamera();
    }

    public void switchCamera() {
        releaseCamera();
        // Steps through camera ids in a loop: with two cameras, 0 becomes 1 and 1 becomes 0.
        mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
        // May be null if the open fails; changeCamera receives whatever getCamera returned.
        mCamera = getCamera(mCameraId);
        mPreview.changeCamera(mCamera);
    }

    /**
     * Toggles between torch and off, then reads the mode back from the parameters. If the camera
     * starts in "auto", the first click sets off, because only off counts as off; the next click
     * sets torch.
     */
    private void switchFlash() {
        if (mCamera != null && checkFlashlight()) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (flashStatus.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(parameters);
            flashStatus = parameters.getFlashMode();
        }
    }

    /**
     * Shows a toast when the device has no flash, so the click still gets a response.
     */
    boolean checkFlashlight() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        } else {
            Toast.makeText(CaptureActivity.this, "当前设备没有闪光灯", Toast.LENGTH_LONG).show();
            return false;
        }
    }

}
