/*
 * Message callback whose failure carries the object, plus a separate onSent.
 */
package com.garlatro.yunxinkit.avchat;

public interface RequestCallback2<T> {

    void onSuccess(T param);

    void onFailed(int errorCode, T param);

    void onException(Throwable exception);

    void onSent(T param);
}
