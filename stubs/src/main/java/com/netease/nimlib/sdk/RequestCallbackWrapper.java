// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.RequestCallbackWrapper): a RequestCallback
// that hands every outcome to one onResult(code, result, exception).
package com.netease.nimlib.sdk;

import com.netease.nimlib.standin.Codes;

public abstract class RequestCallbackWrapper<T> implements RequestCallback<T> {

    public abstract void onResult(int code, T result, Throwable exception);

    @Override
    public void onSuccess(T param) {
        onResult(Codes.OK, param, null);
    }

    @Override
    public void onFailed(int code) {
        onResult(code, null, null);
    }

    @Override
    public void onException(Throwable exception) {
        onResult(Codes.LOCAL_EXCEPTION, null, exception);
    }
}
