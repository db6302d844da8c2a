package com.ralvilin.doctor.utils.http;

/**
 * Callback that receives the whole response body, as a JSONObject or a String (the type argument
 * decides which). onResponse goes on to onSuccess; onError goes on to onFailure, then onFailed.
 * Callers override the names they use.
 */
public abstract class ResponseCallback2<T> {

    public void onResponse(T response) {
        onSuccess(response);
    }

    public void onSuccess(T response) {
    }

    public void onError(int code) {
        onFailure(code);
    }

    public void onFailure(int code) {
        onFailed(code);
    }

    public void onFailed(int code) {
    }
}
