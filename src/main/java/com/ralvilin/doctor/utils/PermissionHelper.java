/*
 * Checks and requests the runtime permissions for phone state, storage, audio and camera on an
 * Activity. Each request uses its own code, 1 to 4, and the Activity gets that code back in
 * onRequestPermissionsResult to tell the replies apart. These methods only start the request and
 * do not wait for the answer. Only the phone-state method does something when the permission is
 * already held: it reads the device id into SessionManager.deviceId.
 */
package com.ralvilin.doctor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permission helper class.
 */

@SuppressWarnings("unused")
public class PermissionHelper {

    private static Logger logger = LoggerFactory.getLogger(PermissionHelper.class);

    private static String[] readPhonePermissions = {Manifest.permission.READ_PHONE_STATE};
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static String[] audioPermissions = { Manifest.permission.RECORD_AUDIO };
    private static String[] cameraPermissions = { Manifest.permission.CAMERA };

    /**
     * Request phone state status.
     * @param activity the activity
     */
    public static void requestPhoneStatePermission(Activity activity) {
        // When the permission is not yet granted, deviceId is left unchanged here.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, readPhonePermissions, 1);
        } else {
            SessionManager.deviceId = Utils2.getDeviceId2(activity);
        }
    }

    /**
     * Request storage permission.
     * @param activity the activity
     */
    public static void requestStoragePermission(Activity activity) {
        logger.debug("Storage permissions.");

        // Only WRITE_EXTERNAL_STORAGE is checked, but when it is missing both storage permissions
        // are requested together.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            logger.debug("Not have storage permissions.");

            ActivityCompat.requestPermissions(activity, storagePermissions, 2);
        }
    }

    public static void requestAudioPermission(Activity activity) {
        logger.debug("Audio record permissions.");

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            logger.debug("Not have record audio permissions.");

            ActivityCompat.requestPermissions(activity, audioPermissions, 3);
        }
    }

    public static void requestCameraPermission(Activity activity) {
        logger.debug("Camera permissions.");

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            logger.debug("Not have camera permissions.");

            ActivityCompat.requestPermissions(activity, cameraPermissions, 4);
        }
    }
}
