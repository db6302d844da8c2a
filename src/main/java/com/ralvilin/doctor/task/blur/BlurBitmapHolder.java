package com.ralvilin.doctor.task.blur;

import android.graphics.Bitmap;

/**
 * Screenshot handed from a screen to the dialog it opens, which shows it blurred behind itself. The
 * opener recycles the previous one before taking a new one.
 */
public class BlurBitmapHolder {

    public static Bitmap bitmap;
}
