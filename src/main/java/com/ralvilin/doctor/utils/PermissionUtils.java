package com.ralvilin.doctor.utils;

import android.app.Activity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Runtime permission requests with a callback (through Dexter).
 */
public class PermissionUtils {

    /**
     * Whether the permission explanation dialog is open; QuestionListActivity clears it when the
     * dialog returns.
     */
    public static boolean openPermissionDialog = false;

    /**
     * Calls onGranted once every permission is granted, at once when they already are. A denied
     * permission leaves the callback uncalled.
     */
    public void requestPermissions(Activity activity, final PermissionCallback callback, String... permissions) {
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            callback.onGranted();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }
}
