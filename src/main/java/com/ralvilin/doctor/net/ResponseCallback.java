package com.ralvilin.doctor.net;

import com.google.gson.JsonParseException;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.ToastUtils;

import java.net.SocketTimeoutException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observer for ApiClient calls (and the screens' delayed tasks). An answer envelope with a
 * non-zero code shows its msg and stops there; anything else goes to onResult. A failure shows
 * the error toast for its kind unless onError is overridden.
 */
public abstract class ResponseCallback<T> implements Observer<T> {

    private static Logger logger = LoggerFactory.getLogger(ResponseCallback.class);

    protected abstract void onResult(T value);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T value) {
        if (value instanceof BaseResponse && ((BaseResponse) value).code != 0) {
            BaseResponse response = (BaseResponse) value;
            logger.debug("Response code is {}.", response.code);
            ToastUtils.errorMessage = response.msg;
            ToastUtils.showErrorCode(App.getInstance(), 2007);
            return;
        }
        onResult(value);
    }

    @Override
    public void onError(Throwable e) {
        logger.error("Request failed.", e);
        int code = 1001;
        if (e instanceof SocketTimeoutException) {
            code = 1005;
        } else if (e instanceof JsonParseException) {
            code = 1002;
        }
        ToastUtils.showErrorCode(App.getInstance(), code);
    }

    @Override
    public void onComplete() {
    }
}
