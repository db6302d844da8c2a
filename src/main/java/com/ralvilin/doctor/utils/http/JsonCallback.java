package com.ralvilin.doctor.utils.http;

import android.content.Context;

import com.ralvilin.doctor.utils.ToastUtils;

/**
 * Callback bound to a screen that receives the whole response body, as a JSONObject or a String
 * (the type argument decides which). onResponse goes on to onSuccess. A failure shows the error
 * toast for its code unless onError or onFailure is overridden.
 */
public abstract class JsonCallback<T> {

    protected Context context;

    public JsonCallback(Context context) {
        this.context = context;
    }

    public void onResponse(T response) {
        onSuccess(response);
    }

    public void onSuccess(T response) {
    }

    public void onError(int code) {
        onFailure(code);
    }

    public void onFailure(int code) {
        ToastUtils.showErrorCode(context, code);
    }
}
