package com.ralvilin.doctor.utils.http;

import android.content.Context;

import com.ralvilin.doctor.utils.ToastUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback bound to a screen (the context may be null) that receives the "data" of a successful
 * answer as a bean of type T, parsed with Gson. onResponse goes on to onSuccess; onError goes on
 * to onFailure, which shows the error toast for the code.
 */
public abstract class ResponseCallback<T> {

    protected Context context;

    /**
     * The bean type "data" is parsed into, read once from the subclass.
     */
    private final Type dataType;

    public ResponseCallback(Context context) {
        this.context = context;
        this.dataType = findDataType();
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

    Type getDataType() {
        return dataType;
    }

    /**
     * The type argument the subclass gives ResponseCallback. A subclass written without one
     * (new ResponseCallback(activity) {...}) hands the bean to a method of its own that takes it
     * as its only parameter; that parameter's type is used. Null leaves "data" as parsed JSON.
     */
    private Type findDataType() {
        Class<?> c = getClass();
        while (c != null && c != ResponseCallback.class) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getRawType() == ResponseCallback.class) {
                Type arg = ((ParameterizedType) sup).getActualTypeArguments()[0];
                if (arg instanceof Class || arg instanceof ParameterizedType) {
                    return arg;
                }
                break;
            }
            c = c.getSuperclass();
        }
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.isSynthetic() || m.isBridge() || Modifier.isStatic(m.getModifiers())
                    || m.getParameterTypes().length != 1) {
                continue;
            }
            Class<?> p = m.getParameterTypes()[0];
            String name = p.getName();
            if (p.isPrimitive() || p.isArray() || name.startsWith("java.") || name.startsWith("android.")
                    || name.startsWith("org.json.")) {
                continue;
            }
            return m.getGenericParameterTypes()[0];
        }
        return null;
    }
}
