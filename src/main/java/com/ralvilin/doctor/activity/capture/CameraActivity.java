/*
 * Hosts a camera view for taking a photo or recording a short video, and hands the saved file's
 * path back to the caller as the activity result. onCreate sets up the view, the back button, the
 * capture callback and rotation forwarding, then opens the camera while a Dexter check for camera
 * and microphone permissions runs on a worker thread. A denied permission shows a dialog that can
 * send the user to settings; the fromSettings flag then makes onResume check again, and a further
 * denial ends the activity. A camera grant registers this activity with CameraStateManager, whose
 * onCameraOpened callback is passed on to the view. A photo is written as a JPEG under DCIM/Camera
 * with result code 187, and a video path is returned with result code 178; both are broadcast to
 * the media scanner before finishing.
 */
package com.ralvilin.doctor.activity.capture;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.capture.callback.XCameraCallback;
import com.ralvilin.doctor.activity.capture.widget.XCameraView;
import com.ralvilin.doctor.listener.ScreenOrientationListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivity extends BaseActivity implements MultiplePermissionsListener, CameraStateManager.Listener,
        XCameraCallback {
    private XCameraView cameraView;
    private ScreenOrientationListener orientationHelper;
    /**
     * Set to true once the user taps the settings button. It makes onResume run the permission
     * check again and makes any later denial finish with a toast instead of another dialog.
     * Nothing resets it to false.
     */
    private boolean fromSettings = false;

    /**
     * Only CAMERA and RECORD_AUDIO denials get a dialog, and the message depends on which one it
     * is. Each denied permission gets its own dialog, so denying both stacks two dialogs. Cancel
     * ends the activity. The settings button opens the general application list screen and leaves
     * this activity running.
     */
    private void handlePermissionDenied(PermissionDeniedResponse response) {
        logger.debug("用户拒绝 " + response.getPermissionName() + " 授权........onPermissionDenied");
        // A denial after returning from settings counts as final.
        if (fromSettings) {
            Toast.makeText(CameraActivity.this, "获取权限失败，无法开启视频功能", Toast.LENGTH_LONG).show();
            finish();
        } else if (TextUtils.equals(Manifest.permission.CAMERA, response.getPermissionName()) || TextUtils.equals(response.getPermissionName(),
                Manifest.permission.RECORD_AUDIO)) {
            new AlertDialog.Builder(CameraActivity.this, R.style.AppCompatDialogStyle)
                    .setTitle(getString(R.string.title_permissions_request))
                    .setMessage(
                            TextUtils.equals(Manifest.permission.CAMERA, response.getPermissionName()) ? getString(R.string.camera_step) : getString(R.string.audio_step))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setPositiveButton(getString(R.string.btn_go_setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                            dialog.dismiss();
                            fromSettings = true;
                        }
                    })
                    .show();
        }
    }

    /**
     * Builds one non-cancelable dialog per request. Disable cancels the pending request through
     * the token and Enable continues it. The same token is shared by every dialog shown for one
     * callback.
     */
    private void showPermissionRationale(PermissionRequest permission, final PermissionToken token) {
        new AlertDialog.Builder(CameraActivity.this, R.style.AppCompatDialogStyle)
                .setTitle(getString(R.string.title_permissions_request))
                .setMessage(
                        TextUtils.equals(Manifest.permission.CAMERA, permission.getName()) ? getString(R.string.title_yxj_permissions_camera) : getString(R.string.title_yxj_permissions_audio))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.btn_disable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                })
                .setPositiveButton(getString(R.string.btn_enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.continuePermissionRequest();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        token.cancelPermissionRequest();
                    }
                })
                .show();
    }

    /**
     * Must run before initListeners and openCamera, because both use cameraView.
     */
    private void initView() {
        cameraView = (XCameraView) findViewById(R.id.camera_view);
        // Passes 2 * 1000 * 1000 = 2,000,000 to the view as its media quality.
        cameraView.setMediaQuality(2 * 1000 * 1000);
    }

    private void initListeners() {
        cameraView.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("点击了返回按钮");
                finish();
            }
        });
        cameraView.setXCameraCallback(this);

        // Each rotation change is forwarded to the view with both the new and the previous
        // rotation type.
        orientationHelper = new ScreenOrientationListener(this, 3) {
            @Override
            public void onRotationChanged(int rotateType, int lastRotateType) {
                logger.debug("onChange:{} --> {}", rotateType, lastRotateType);
                cameraView.onRotationChanged(rotateType, lastRotateType);
            }
        };

        // On devices that cannot detect orientation, the listener is never enabled and the view
        // gets no rotation updates.
        if (orientationHelper.canDetectOrientation()) {
            orientationHelper.enable();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_carema_activity;
    }

    @Override
    public void onPhotoTaken(final Bitmap bitmap) {
        logger.debug("拍摄照片回调成功");
        new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-", Locale.CHINA);
                final long current = System.currentTimeMillis();
                final String fileName = dateFormat.format(new Date(current)) + current % 1000 + ".jpg";
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "Camera");
                // mkdirs' return value is ignored. If the folder still doesn't exist, opening the
                // stream below throws IOException, which is handled in the catch.
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                final String result = folder.getAbsolutePath() + File.separator + fileName;
                logger.debug("保存图片到:{}", result);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(result);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    // JPEG at quality 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                    bufferedOutputStream.flush();
                    // Closing the buffered stream also closes fileOutputStream. The finally
                    // block's close exists for failures that happen before this line.
                    bufferedOutputStream.close();
                    Intent intent = new Intent();
                    intent.putExtra("result_path", result);
                    // The caller tells a photo (187) from a video (178) by the result code and
                    // reads the path from the result_path extra.
                    setResult(187, intent);
                    // Asks the media scanner to index the new file so it shows up in gallery apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(result))));
                    CameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    CameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CameraActivity.this, "保存图片失败", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void onVideoSaved(String videoCover, Bitmap bitmap) {
        logger.debug("录制小视屏回调成功,{}", videoCover);
        Intent intent = new Intent();
        intent.putExtra("result_path", videoCover);
        setResult(178, intent);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(videoCover))));
        finish();
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {
    }

    /**
     * openCamera is called right away without waiting for the permission result. The view is only
     * told the camera opened once a camera grant has registered this activity as the listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initListeners();

        // Dexter delivers its outcome through the listener methods of this class.
        // onPermissionsChecked posts its registration back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Dexter.withActivity(CameraActivity.this)
                        .withPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                        .withListener(CameraActivity.this)
                        .check();
            }
        }).start();

        cameraView.openCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the enter animation on every resume.
        overridePendingTransition(R.anim.record_click_activity_in, R.anim.record_click_activity_out);

        // Re-check permissions once the user has been sent to the app settings screen
        if (fromSettings) {
            // Because fromSettings stays true, every later resume also repeats this check.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dexter.withActivity(getActivity())
                            .withPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                            .withListener(CameraActivity.this)
                            .check();
                }
            }).start();
        }
    }

    /**
     * Null check on orientationHelper guards the case where initListeners never ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.closeCamera();
        if (orientationHelper != null) {
            orientationHelper.disable();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.record_activity_in, R.anim.record_activity_out);
    }

    @Override
    public void onCameraOpened() {
        logger.debug("cameraHasOpened");
        cameraView.notifyCameraOpened();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        logger.debug("onPermissionRationaleShouldBeShown");
        if (permissions != null) {
            for (PermissionRequest permissionRequest : permissions) {
                showPermissionRationale(permissionRequest, token);
            }
        }
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        if (report.getDeniedPermissionResponses() != null) {
            for (PermissionDeniedResponse permissionDenied : report.getDeniedPermissionResponses()) {
                handlePermissionDenied(permissionDenied);
            }
        }
        if (report.getGrantedPermissionResponses() != null) {
            for (PermissionGrantedResponse permissionGrantedResponse : report.getGrantedPermissionResponses()) {
                if (TextUtils.equals(Manifest.permission.CAMERA, permissionGrantedResponse.getPermissionName())) {
                    // The register call is posted to the UI thread, since the check was started
                    // from a worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraStateManager.getInstance().register(CameraActivity.this);
                        }
                    });
                }
            }
        }
    }
}
