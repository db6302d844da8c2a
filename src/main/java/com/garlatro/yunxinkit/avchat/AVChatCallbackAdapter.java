/*
 * Funnels the three AVChatCallback outcomes into one abstract onResult: success passes the object
 * with code 200, failure passes null with the SDK code, and an exception passes null, -1 and the
 * throwable.
 */
package com.garlatro.yunxinkit.avchat;

import com.netease.nimlib.sdk.avchat.AVChatCallback;

public abstract class AVChatCallbackAdapter<T> implements AVChatCallback<T> {

    public abstract void onResult(T object,int code,Throwable throwable);

    @Override
    public void onSuccess(T object) {
        onResult(object,200,null);
    }

    @Override
    public void onFailed(int code) {
        onResult(null,code,null);
    }

    @Override
    public void onException(Throwable throwable) {
        onResult(null,-1,throwable);
    }
}
