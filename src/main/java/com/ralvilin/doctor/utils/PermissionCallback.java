package com.ralvilin.doctor.utils;

/**
 * Told when PermissionUtils has every permission it asked for.
 */
public interface PermissionCallback {

    void onGranted();
}
