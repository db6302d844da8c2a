package com.ralvilin.doctor.utils;

import android.net.Uri;

/**
 * Uris the screens announce data changes under (ContentResolver.notifyChange), so observers of
 * the same uri reload.
 */
public class DataUris {

    /**
     * A patient's tags or remark changed.
     */
    public static final Uri PATIENT_URI = Uri.parse("content://com.ralvilin.doctor/patient");
}
