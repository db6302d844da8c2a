/*
 * Routes each public overload to one of four send paths, chosen by the callback's type: sendBean,
 * sendBody, sendJson or sendNoData. Each path wraps its callback in a Sink and hands it to
 * execute. execute copies the parameters into a string form, then calls HttpRequester from a
 * pooled task, asking for a String or a JSONObject body. deliver posts the outcome to the main
 * looper, where the Sink turns it into the callback's methods. The executor, the handler and the
 * Gson instance are static and shared by every call.
 */
package com.ralvilin.doctor.utils.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous client over HttpRequester (the shared commons-httpclient client, the session
 * cookie and the X-App header of GetRequest/PostRequest, and the {code,msg,data} envelope
 * handling). Requests run on a worker thread; callbacks are delivered on the main thread.
 * get/getJson/requestJsonAsync/query send a GET, post/submit a POST; request, sendRequest and
 * sendJsonRequest send a POST when they carry parameters and a GET otherwise.
 */
public class HttpClient2 {

    private static Logger logger = LoggerFactory.getLogger(HttpClient2.class);

    /**
     * A cached pool makes threads as needed and reuses idle ones, with no cap on how many requests
     * run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so deliver's runnables run on the UI thread whichever worker
     * finished the request.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only by sendBean, to build the callback's bean from the envelope's data.
     */
    private static final Gson gson = new Gson();

    public static void get(Context context, String url, ResponseCallback callback) {
        sendBean(context, "get", url, null, callback);
    }

    public static void get(Context context, String url, Map params, ResponseCallback callback) {
        sendBean(context, "get", url, params, callback);
    }

    public static void get(Context context, String url, ResponseCallback2 callback) {
        sendBody(context, "get", url, null, callback);
    }

    public static void get(Context context, String url, Map params, ResponseCallback2 callback) {
        sendBody(context, "get", url, params, callback);
    }

    public static void getJson(Context context, String url, ResponseCallback2 callback) {
        sendBody(context, "get", url, null, callback);
    }

    public static void requestJsonAsync(Context context, String url, ResponseCallback2 callback) {
        sendBody(context, "get", url, null, callback);
    }

    public static void query(Context context, String url, Map params, ResponseCallback callback) {
        sendBean(context, "get", url, params, callback);
    }

    public static void post(Context context, String url, Map params, ResponseCallback callback) {
        sendBean(context, "post", url, params, callback);
    }

    public static void post(Context context, String url, Map params, ResponseCallback2 callback) {
        sendBody(context, "post", url, params, callback);
    }

    public static void post(Context context, String url, Map params, JsonCallback callback) {
        sendJson(context, "post", url, params, callback);
    }

    public static void post(Context context, String url, Map params, ErrorResponseCallback callback) {
        sendNoData(context, "post", url, params, callback);
    }

    public static void submit(Context context, String url, Map params, ErrorResponseCallback callback) {
        sendNoData(context, "post", url, params, callback);
    }

    public static void request(Context context, String url, ResponseCallback callback) {
        sendBean(context, "get", url, null, callback);
    }

    public static void request(Context context, String url, Map params, ResponseCallback callback) {
        sendBean(context, methodFor(params), url, params, callback);
    }

    public static void request(Context context, String url, ResponseCallback2 callback) {
        sendBody(context, "get", url, null, callback);
    }

    public static void request(Context context, String url, Map params, ResponseCallback2 callback) {
        sendBody(context, methodFor(params), url, params, callback);
    }

    public static void request(Context context, String url, Map params, JsonCallback callback) {
        sendJson(context, methodFor(params), url, params, callback);
    }

    public static void request(Context context, String url, Map params, ErrorResponseCallback callback) {
        sendNoData(context, methodFor(params), url, params, callback);
    }

    public static void sendRequest(Context context, String url, Map params, ResponseCallback callback) {
        sendBean(context, methodFor(params), url, params, callback);
    }

    public static void sendRequest(Context context, String url, Map params, JsonCallback callback) {
        sendJson(context, methodFor(params), url, params, callback);
    }

    public static void sendJsonRequest(Context context, String url, Map params, JsonCallback callback) {
        sendJson(context, methodFor(params), url, params, callback);
    }

    /**
     * A null or empty map gives "get"; any entry gives "post". For example, {} gives "get" and
     * {"id": 1} gives "post".
     */
    private static String methodFor(Map params) {
        return params != null && !params.isEmpty() ? "post" : "get";
    }

    /**
     * Lets execute and deliver serve every callback kind alike. response gets the body, which is a
     * String, a JSONObject or null. error gets a non-zero code.
     */
    private interface Sink {
        void response(Object body);

        void error(int code);
    }

    private static void sendBody(Context context, String type, String url, Map params, final ResponseCallback2 callback) {
        // wantsString picks the body's form. The unchecked onResponse below relies on that form
        // matching the callback's type argument.
        execute(context, type, url, params, wantsString(callback, ResponseCallback2.class), new Sink() {
            @SuppressWarnings("unchecked")
            @Override
            public void response(Object body) {
                callback.onResponse(body);
            }

            @Override
            public void error(int code) {
                callback.onError(code);
            }
        });
    }

    private static void sendJson(Context context, String type, String url, Map params, final JsonCallback callback) {
        execute(context, type, url, params, wantsString(callback, JsonCallback.class), new Sink() {
            @SuppressWarnings("unchecked")
            @Override
            public void response(Object body) {
                callback.onResponse(body);
            }

            @Override
            public void error(int code) {
                callback.onError(code);
            }
        });
    }

    private static void sendNoData(Context context, String type, String url, Map params, final ErrorResponseCallback callback) {
        // Asks for a JSONObject but never reads it. A null body that arrives without an error code
        // is reported as 1001.
        execute(context, type, url, params, false, new Sink() {
            @Override
            public void response(Object body) {
                if (body != null) {
                    callback.onSuccess();
                } else {
                    callback.onError(1001);
                }
            }

            @Override
            public void error(int code) {
                callback.onError(code);
            }
        });
    }

    private static void sendBean(Context context, String type, String url, Map params, final ResponseCallback callback) {
        // asString is false here, so the body is the JSONObject envelope the cast below relies on.
        execute(context, type, url, params, false, new Sink() {
            @SuppressWarnings("unchecked")
            @Override
            public void response(Object body) {
                Object bean = null;
                if (body != null) {
                    // opt gives null for a missing key, and JSONObject.NULL stands for a JSON
                    // null. Both leave bean null, so the callback gets onResponse(null).
                    Object data = ((JSONObject) body).opt("data");
                    if (data != null && data != JSONObject.NULL) {
                        // With no data type, the raw data value (object, array or primitive) is
                        // passed on as is. With a bean type, data {"id":3} is parsed from its text
                        // "{"id":3}" into that bean.
                        Type dataType = callback.getDataType();
                        try {
                            bean = dataType == null ? data : gson.fromJson(data.toString(), dataType);
                        } catch (RuntimeException e) {
                            logger.error("Http JSON error.", e);
                            // The return keeps onResponse from also running after a parse failure.
                            callback.onError(1002);
                            return;
                        }
                    }
                }
                callback.onResponse(bean);
            }

            @Override
            public void error(int code) {
                callback.onError(code);
            }
        });
    }

    /**
     * Whether the callback's type argument asks for the body as a String rather than a JSONObject.
     */
    private static boolean wantsString(Object callback, Class<?> base) {
        Class<?> c = callback.getClass();
        // Climbs from the callback's class toward base. For an anonymous new
        // JsonCallback<String>(){}, the first step sees JsonCallback<String> and returns true. For
        // a subclass of a class that fixed the type argument, the loop reaches that class one
        // level up. A raw subclass never shows a ParameterizedType, so the loop ends at base and
        // returns false.
        while (c != null && c != base) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getRawType() == base) {
                // Only the first type argument is checked. JSONObject, a bean class or a type
                // variable all mean the body stays JSON.
                return ((ParameterizedType) sup).getActualTypeArguments()[0] == String.class;
            }
            c = c.getSuperclass();
        }
        return false;
    }

    private static void execute(final Context context, final String type, final String url, Map params,
                                final boolean asString, final Sink sink) {
        // Copies the parameters on the caller's thread, so later changes to the caller's map do
        // not reach the request. LinkedHashMap keeps the caller's key order. A null value is sent
        // as "", while a null key becomes "null" through String.valueOf.
        final Map<String, String> form = new LinkedHashMap<>();
        if (params != null) {
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                form.put(String.valueOf(key), value == null ? "" : String.valueOf(value));
            }
        }
        // execute returns at once; the request and its outcome happen later on a pooled thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (asString) {
                    HttpRequester.requestStringAsync(context, type, url, form, new ResponseCallback2<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Code 0 marks success for deliver.
                            deliver(sink, response, 0);
                        }

                        @Override
                        public void onError(int code) {
                            // The body is null on failure; only the code matters.
                            deliver(sink, null, code);
                        }
                    });
                } else {
                    HttpRequester.requestJsonAsync(context, type, url, form, new ResponseCallback2<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            deliver(sink, response, 0);
                        }

                        @Override
                        public void onError(int code) {
                            deliver(sink, null, code);
                        }
                    });
                }
            }
        });
    }

    private static void deliver(final Sink sink, final Object body, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a non-zero code reaches sink.error. An error passed on with code 0 would
                // arrive as a response with a null body.
                if (code != 0) {
                    sink.error(code);
                } else {
                    sink.response(body);
                }
            }
        });
    }
}
