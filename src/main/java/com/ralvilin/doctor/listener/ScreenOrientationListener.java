package com.ralvilin.doctor.listener;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the sensor's degrees into the device rotation (0, 90, 180 or 270) and reports each change
 * with the rotation before it.
 */
public abstract class ScreenOrientationListener extends OrientationEventListener {

    private int lastRotateType = 0;

    public ScreenOrientationListener(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        int rotateType = ((orientation + 45) / 90 % 4) * 90;
        if (rotateType != lastRotateType) {
            int last = lastRotateType;
            lastRotateType = rotateType;
            onRotationChanged(rotateType, last);
        }
    }

    public abstract void onRotationChanged(int rotateType, int lastRotateType);
}
