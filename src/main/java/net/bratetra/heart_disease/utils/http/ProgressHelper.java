/*
 * Wraps an OkHttp RequestBody together with a ProgressListener in a ProgressRequestBody.
 */
package net.bratetra.heart_disease.utils.http;

import com.squareup.okhttp.RequestBody;

public class ProgressHelper {

    public static ProgressRequestBody addProgressRequestListener(RequestBody requestBody, ProgressListener progressRequestListener) {
        return new ProgressRequestBody(requestBody, progressRequestListener);
    }
}
