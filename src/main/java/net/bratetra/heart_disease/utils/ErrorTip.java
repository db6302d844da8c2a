/*
 * Holds the numeric result codes exchanged between server replies and the networking helpers, and
 * shows a short Chinese message for a code or for a given text. Both tip methods reuse one Toast
 * built when the class loads, so a new tip replaces the text of the toast on screen instead of
 * queueing another.
 */
package net.bratetra.heart_disease.utils;

import android.widget.Toast;

import net.bratetra.heart_disease.app.App;

public class ErrorTip {
    /**
     * 正常
     */
    public static final int CODE_SUCCESS = 0;
    /**
     * 请求参数错误
     */
    public static final int CODE_PARAM_ERROR = 1;
    /**
     * 数据库访问异常
     */
    public static final int CODE_DB_ERROR = 2;
    /**
     * 用户名或密码错误
     */
    public static final int CODE_LOGIN_ERROR = 100;
    /**
     * 用户session已过期
     */
    public static final int CODE_SESSION_EXPIRY = 101;
    /**
     * 医生不存在
     */
    public static final int CODE_DOCTOR_NOT_EXIST = 200;
    /**
     * json解析异常
     */
    public static final int CODE_JSON_EXCEPTION = -1;
    /**
     * 网络异常
     */
    public static final int CODE_NETWORK_EXCEPTION = -2;
    /**
     * 连接服务器超时
     */
    public static final int CODE_CONNECT_TIMEOUT = -3;

    /**
     * Created from the application instance the first time the class is used, then shared by both
     * tip overloads.
     */
    private static Toast mToast = Toast.makeText(App.getInstance(), "", Toast.LENGTH_SHORT);

    public static void tip(int code) {
        String tipStr;
        switch (code) {
            case CODE_SUCCESS:
                tipStr = "成功";
                break;
            case CODE_PARAM_ERROR:
                tipStr = "请求参数错误";
                break;
            case CODE_DB_ERROR:
                tipStr = "数据库访问失败";
                break;
            case CODE_LOGIN_ERROR:
                tipStr = "用户名或密码错误";
                break;
            case CODE_SESSION_EXPIRY:
                tipStr = "用户session已过期";
                break;
            case CODE_DOCTOR_NOT_EXIST:
                tipStr = "医生不存在";
                break;
            case CODE_JSON_EXCEPTION:
                tipStr = "JSON解析异常";
                break;
            case CODE_NETWORK_EXCEPTION:
                tipStr = "网络异常";
                break;
            case CODE_CONNECT_TIMEOUT:
                tipStr = "连接服务器超时";
                break;
            // Any code not listed, for instance 3 or 102, falls back to the unknown-error text.
            default:
                tipStr = "未知错误";
        }
        mToast.setText(tipStr);
        mToast.show();
    }

    /**
     * Shows the given text as is, without any code lookup.
     */
    public static void tip(String str) {
        mToast.setText(str);
        mToast.show();
    }
}
