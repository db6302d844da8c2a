/*
 * Sends a GET or POST through GetRequest or PostRequest, parses the body as JSON and acts on its
 * integer "code" before handing back a result. Two deprecated methods return the body or
 * JSONObject and report failures as Handler message numbers. The two callback methods report the
 * same failures through onError and results through onResponse, both on the calling thread before
 * they return. Code 101 broadcasts ACTION_EXIT, and 4001 broadcasts ACTION_CHECK_VERSION. Code 999
 * stores errorUrl, posts an EventBus event and may finish the activity. Other nonzero codes store
 * msg in ToastUtils. Local failure numbers are 1003 no network, 1005 timeout, 1001 other IO and
 * 1002 bad JSON.
 */
package com.ralvilin.doctor.utils.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责http网络请求的类
 */
public class HttpRequester {

    private static Logger logger = LoggerFactory.getLogger(HttpRequester.class);

    /**
     * Http方式请求返回string类型的结果
     *
     * @param type    请求的类型，get 或 post
     * @param url     请求的URL路径
     * @param context 应用程序的上下文
     * @param params  请求的参数MAP，不存在时传null
     * @return String类型的结果集
     */
    @Deprecated
    public static String requestString(Context context, String type, String url, Map<String, String> params, Handler mHandler) {
        String result = null;
        logger.debug("Http send type is {} and url is {}.", type, url);
        if (params != null) {
            logger.debug("Http send parameter is {}.", params.toString());
        } else {
            logger.debug("Http send parameter is null.");
        }
        // A null context returns null without any message to the handler.
        if (context == null) {
            logger.debug("Context is null.");
            return result;
        }
        // With no network, 1003 is sent before any request is made.
        if (!KyUtils.networkStatusOK(context)) {
            logger.error("Http network error.");
            mHandler.sendEmptyMessage(1003);
            return result;
        }
        try {
            String responseBody = null;
            // Any type other than exactly "get" or "post" leaves the body null, so the method
            // returns null without sending anything.
            if (type.equals("get")) {
                responseBody = GetRequest.executeGet(context, url, params);
            } else if (type.equals("post")) {
                responseBody = PostRequest.executePost(context, url, params);
            }
            if (responseBody == null || responseBody.length() == 0) {
                return result;
            }
            logger.debug("url is {},  Response json is {}.", url, responseBody);
            // A body that is not JSON, or that has no integer "code", throws JSONException and
            // gives message 1002.
            JSONObject jsonObject = new JSONObject(responseBody);
            //首先获取code是多少
            int code = jsonObject.getInt("code");
            // Code 999 has no return, so it leaves the chain and the method returns null at the
            // end.
            if (code == 101) {
                mHandler.sendEmptyMessage(1004);
                Intent intent = new Intent(BroadcastActions.ACTION_EXIT);
                context.sendBroadcast(intent);
                return result;
            } else if (code == 999) {
                ToastUtils.extraMessage = jsonObject.optString("errorUrl");
                EventBus.getDefault().post("action_open_error_window");
                // The main and login screens stay open. Any other context must be an Activity,
                // because it is cast and finished.
                if (!(context instanceof MainFragmentActivity) && !(context instanceof LoginActivity)) {
                    ((Activity) context).finish();
                }
            } else if (code == 4001) {
                logger.debug("Click update application.");
                mHandler.sendEmptyMessage(4001);
                Intent intent = new Intent(BroadcastActions.ACTION_CHECK_VERSION);
                context.sendBroadcast(intent);
                return result;
            } else if (code != 0) {
                ToastUtils.errorMessage = jsonObject.optString("msg");
                return responseBody;
            } else {
                return responseBody;
            }

        } catch (ConnectTimeoutException e) {
            // Both timeout catches must come before IOException, their superclass, or they would
            // be unreachable and fail to compile. Both kinds of timeout share message 1005.
            logger.error("Http connect timeout.", e);
            mHandler.sendEmptyMessage(1005);
        } catch (SocketTimeoutException e) {
            logger.error("Http socket timeout.", e);
            mHandler.sendEmptyMessage(1005);
        } catch (IOException e) {
            logger.error("Http client IO error.", e);
            mHandler.sendEmptyMessage(1001);
        } catch (JSONException e) {
            logger.error("Http JSON error.", e);
            mHandler.sendEmptyMessage(1002);
        }
        // Reached only after a caught exception or code 999, so it always returns null.
        return result;
    }

    /**
     * Http方式请求返回String类型的结果
     * 此方法依赖于ResponseCallback2回调方法
     *
     * @param context  应用程序的上下文
     * @param type     请求的类型，get 或 post
     * @param url      请求的URL路径
     * @param params   请求的参数MAP，不存在时传null
     * @param callback ResponseCallback2回调
     */
    public static void requestStringAsync(Context context, String type, String url, Map<String, String> params, ResponseCallback2<String> callback) {
        String responseBody = null;
        logger.debug("Http send type is {} and url is {}.", type, url);
        if (params != null) {
            logger.debug("Http send parameter is {}.", params.toString());
        } else {
            logger.debug("Http send parameter is null.");
        }
        // A null context calls onResponse(null), not onError, so callbacks must accept a null
        // result.
        if (context == null) {
            logger.debug("Context is null.");
            callback.onResponse(null);
            return;
        }
        // With no network, onError(1003) is called and no request is made.
        if (!KyUtils.networkStatusOK(context)) {
            logger.error("Http network error.");
            callback.onError(1003);
            return;
        }
        try {
            if (type.equals("get")) {
                responseBody = GetRequest.executeGet(context, url, params);
            } else if (type.equals("post")) {
                responseBody = PostRequest.executePost(context, url, params);
            }
            // An empty or missing body is delivered as onResponse(null), the same as an unknown
            // request type.
            if (responseBody == null || responseBody.length() == 0) {
                callback.onResponse(null);
                return;
            }
            logger.debug("url is {}, Response json is {}.", url, responseBody);
            JSONObject jsonObject = new JSONObject(responseBody);
            //首先获取code是多少
            int code = jsonObject.getInt("code");
            // Here 4001 is tested before 999, unlike in requestString. Each branch returns and the
            // codes are distinct, so the order changes no result.
            if (code == 101) {
                callback.onError(1004);
                Intent intent = new Intent(BroadcastActions.ACTION_EXIT);
                context.sendBroadcast(intent);
                return;
            } else if (code == 4001) {
                logger.debug("Click update application.");
                callback.onError(4001);
                Intent intent = new Intent(BroadcastActions.ACTION_CHECK_VERSION);
                context.sendBroadcast(intent);
                return;
            } else if (code == 999) {
                //此时服务器发生了一些错误，弹框提示
                ToastUtils.extraMessage = jsonObject.optString("errorUrl");
                EventBus.getDefault().post("action_open_error_window");
                if (!(context instanceof MainFragmentActivity) && !(context instanceof LoginActivity)) {
                    ((Activity) context).finish();
                }
                // For code 999 neither onResponse nor onError is called, so the caller hears
                // nothing back.
                return;
            } else if (code != 0) {
                // Other nonzero codes become onError(2007) after msg is stored, instead of
                // returning the body as requestString does.
                ToastUtils.errorMessage = jsonObject.optString("msg");
                callback.onError(2007);
                return;
            }
        } catch (ConnectTimeoutException e) {
            logger.error("Http connect timeout.", e);
            callback.onError(1005);
            return;
        } catch (SocketTimeoutException e) {
            logger.error("Http socket timeout.", e);
            callback.onError(1005);
            return;
        } catch (IOException e) {
            logger.error("Http client IO error.", e);
            callback.onError(1001);
            return;
        } catch (JSONException e) {
            logger.error("Http JSON error.", e);
            callback.onError(1002);
            return;
        }
        // Reached only when code is 0, passing the raw body string.
        callback.onResponse(responseBody);
    }

    /**
     * Http方式请求返回的Json对象类型的结果
     *
     * @param type    请求的类型，get 或 post
     * @param url     请求的URL路径
     * @param context 应用程序的上下文
     * @param params  请求的参数MAP，不存在时传null
     * @return JsonObject类型的结果集
     */
    @Deprecated
    public static JSONObject requestJson(Context context, String type, String url, Map<String, String> params, Handler mHandler) {
        JSONObject result = null;
        logger.debug("Http send type is {} and url is {}.", type, url);
        if (params != null) {
            logger.debug("Http send parameter is {}.", params.toString());
        } else {
            logger.debug("Http send parameter is null.");
        }
        // A null context returns null without any message to the handler.
        if (context == null) {
            logger.debug("Context is null.");
            return result;
        }
        if (!KyUtils.networkStatusOK(context)) {
            logger.error("Http network error.");
            mHandler.sendEmptyMessage(1003);
            return result;
        }
        try {
            String responseBody = null;
            if (type.equals("get")) {
                responseBody = GetRequest.executeGet(context, url, params);
            } else if (type.equals("post")) {
                responseBody = PostRequest.executePost(context, url, params);
            }
            if (responseBody == null || responseBody.length() == 0) {
                return result;
            }
            logger.debug("url is {}, Response json is {}.", url, responseBody);
            JSONObject jsonObject = new JSONObject(responseBody);
            //首先获取code是多少
            int code = jsonObject.getInt("code");
            // Handles codes as requestString does but returns the parsed JSONObject, so code 0 and
            // other nonzero codes both come back as objects. Code 999 falls through and returns
            // null.
            if (code == 101) {
                mHandler.sendEmptyMessage(1004);
                Intent intent = new Intent(BroadcastActions.ACTION_EXIT);
                context.sendBroadcast(intent);
                return result;
            } else if (code == 999) {
                ToastUtils.extraMessage = jsonObject.optString("errorUrl");
                EventBus.getDefault().post("action_open_error_window");
                if (!(context instanceof MainFragmentActivity) && !(context instanceof LoginActivity)) {
                    ((Activity) context).finish();
                }
            } else if (code == 4001) {
                logger.debug("Click update application.");
                mHandler.sendEmptyMessage(4001);
                Intent intent = new Intent(BroadcastActions.ACTION_CHECK_VERSION);
                context.sendBroadcast(intent);
                return result;
            } else if (code != 0) {
                ToastUtils.errorMessage = jsonObject.optString("msg");
                return jsonObject;
            } else {
                return jsonObject;
            }
        } catch (ConnectTimeoutException e) {
            // Timeouts give 1005, and other IO failures from GetRequest or PostRequest give 1001.
            logger.error("Http connect timeout.", e);
            mHandler.sendEmptyMessage(1005);
        } catch (SocketTimeoutException e) {
            logger.error("Http socket timeout.", e);
            mHandler.sendEmptyMessage(1005);
        } catch (IOException e) {
            logger.error("Http IO error.", e);
            mHandler.sendEmptyMessage(1001);
        } catch (JSONException e) {
            logger.error("Http JSON error.", e);
            mHandler.sendEmptyMessage(1002);
        }
        return result;
    }

    /**
     * Http方式请求返回的Json对象类型的结果
     * 此方法依赖于ResponseCallback2回调方法
     *
     * @param context  应用程序的上下文
     * @param type     请求的类型，get 或 post
     * @param url      请求的URL路径
     * @param params   请求的参数MAP，不存在时传null
     * @param callback ResponseCallback2回调
     */
    public static void requestJsonAsync(Context context, String type, String url, Map<String, String> params, ResponseCallback2<JSONObject> callback) {
        JSONObject jsonObject = null;
        logger.debug("Http send type is {} and url is {}.", type, url);
        if (params != null) {
            logger.debug("Http send parameter is {}.", params.toString());
        } else {
            logger.debug("Http send parameter is null.");
        }
        // A null context yields onResponse(null) rather than an error.
        if (context == null) {
            logger.debug("Context is null.");
            callback.onResponse(null);
            return;
        }
        if (!KyUtils.networkStatusOK(context)) {
            logger.error("Http network error.");
            callback.onError(1003);
            return;
        }
        try {
            String responseBody = null;
            if (type.equals("get")) {
                responseBody = GetRequest.executeGet(context, url, params);
            } else if (type.equals("post")) {
                responseBody = PostRequest.executePost(context, url, params);
            }
            // An unknown type or an empty body gives onResponse(null).
            if (responseBody == null || responseBody.length() == 0) {
                callback.onResponse(null);
                return;
            }
            logger.debug("url is {}, Response json is {}.", url, responseBody);
            // Kept in the outer variable so the final onResponse can deliver it after the code
            // checks.
            jsonObject = new JSONObject(responseBody);
            //首先获取code是多少
            int code = jsonObject.getInt("code");
            if (code == 101) {
                callback.onError(1004);
                Intent intent = new Intent(BroadcastActions.ACTION_EXIT);
                context.sendBroadcast(intent);
                return;
            } else if (code == 4001) {
                logger.debug("Click update application.");
                callback.onError(4001);
                Intent intent = new Intent(BroadcastActions.ACTION_CHECK_VERSION);
                context.sendBroadcast(intent);
                return;
            } else if (code == 999) {
                //此时服务器发生了一些错误，弹框提示
                ToastUtils.extraMessage = jsonObject.optString("errorUrl");
                // After code 999 no callback is called at all.
                EventBus.getDefault().post("action_open_error_window");
                if (!(context instanceof MainFragmentActivity) && !(context instanceof LoginActivity)) {
                    ((Activity) context).finish();
                }
                return;
            } else if (code == 99) {
                //code为99时也把结果交给回调
                callback.onResponse(jsonObject);
                return;
            } else if (code != 0) {
                // Codes other than 0, 99 and the special ones store msg and give onError(2007).
                ToastUtils.errorMessage = jsonObject.optString("msg");
                callback.onError(2007);
                return;
            }
        } catch (ConnectTimeoutException e) {
            logger.error("Http connect timeout.", e);
            callback.onError(1005);
            return;
        } catch (SocketTimeoutException e) {
            logger.error("Http socket timeout.", e);
            callback.onError(1005);
            return;
        } catch (IOException e) {
            logger.error("Http IO error.", e);
            callback.onError(1001);
            return;
        } catch (JSONException e) {
            logger.error("Http JSON error.", e);
            callback.onError(1002);
            return;
        }
        // Reached only when code is 0.
        callback.onResponse(jsonObject);
    }

}
