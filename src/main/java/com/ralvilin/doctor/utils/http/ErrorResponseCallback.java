package com.ralvilin.doctor.utils.http;

import android.content.Context;

import com.ralvilin.doctor.utils.ToastUtils;

/**
 * Callback bound to a screen for calls whose answer carries no data: a successful answer calls
 * onSuccess, which goes on to onComplete. A failure shows the error toast for its code unless
 * onError or onFailure is overridden.
 */
public abstract class ErrorResponseCallback {

    protected Context context;

    public ErrorResponseCallback(Context context) {
        this.context = context;
    }

    public void onSuccess() {
        onComplete();
    }

    public void onComplete() {
    }

    public void onError(int code) {
        onFailure(code);
    }

    public void onFailure(int code) {
        ToastUtils.showErrorCode(context, code);
    }
}
