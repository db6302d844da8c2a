/*
 * RequestCallback2 base whose failure and exception paths both call onFinished, while success and
 * onSent do nothing, so onFinished marks only unsuccessful endings.
 */
package com.garlatro.yunxinkit.util;

import com.garlatro.yunxinkit.avchat.RequestCallback2;

public class SimpleCallback<T> implements RequestCallback2<T> {
    @Override
    public void onSuccess(T t) {

    }

    @Override
    public void onFailed(int code, T t) {
        onFinished();
    }

    @Override
    public void onException(Throwable exception) {
        onFinished();
    }

    @Override
    public void onSent(T t) {

    }

    public void onFinished(){

    }
}
