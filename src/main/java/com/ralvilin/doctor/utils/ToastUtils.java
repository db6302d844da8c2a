/*
 * Shows short messages through one shared Toast and maps numeric error codes to message text.
 * showErrorCode picks the text for a code and sends it through showToast. showToast reuses the
 * single Toast, so a new message replaces the old text instead of adding another toast.
 */
package com.ralvilin.doctor.utils;

import android.content.Context;
import android.widget.Toast;

import com.ralvilin.doctor.R;

@SuppressWarnings("unused")
public class ToastUtils {

    /**
     * The text for code 2007. It is shown only when not empty, so it has to be set before
     * showErrorCode is called with that code.
     */
    public static String errorMessage = "";
    public static String extraMessage = "";

    /**
     * Made by the first showToast call and kept after that, together with the Context passed in
     * that call.
     */
    private static Toast toast;

    /**
     * 显示Toast
     *
     * @param context 上下文
     * @param msg 显示内容
     * @param duration 显示时长
     */
    public static Toast showToast(Context context, String msg, int duration) {
        // On reuse only the text changes; the duration and Context from the first call stay. The
        // caller still has to call show() on the result.
        if (toast != null) {
            toast.setText(msg);
        } else {
            toast = Toast.makeText(context, msg, duration);
        }
        return toast;
    }

    public static void showErrorCode(Context context, int code) {
        // A null context shows nothing.
        if (context == null) {
            return;
        }
        // Codes not listed here show nothing, and so does 2007 when errorMessage is null or empty.
        switch (code) {
            case 1005:
                showToast(context, context.getString(R.string.tips_connect_timeout), Toast.LENGTH_SHORT).show();
                break;
            case 1001:
                showToast(context, context.getString(R.string.tips_server_exception), Toast.LENGTH_SHORT).show();
                break;
            case 1003:
                showToast(context, context.getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                break;
            case 1002:
                showToast(context, context.getString(R.string.tips_json_exception), Toast.LENGTH_SHORT).show();
                break;
            case 1004:
                showToast(context, context.getString(R.string.tips_session_expired_exception), Toast.LENGTH_SHORT).show();
                break;
            case 2001:
                showToast(context, context.getString(R.string.tips_login_info_error), Toast.LENGTH_SHORT).show();
                break;
            case 2002:
                showToast(context, context.getString(R.string.tips_login_error), Toast.LENGTH_SHORT).show();
                break;
            case 2003:
                showToast(context, context.getString(R.string.tips_home_error), Toast.LENGTH_SHORT).show();
                break;
            case 2005:
                showToast(context, "拨打失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            case 2006:
                showToast(context, "获取信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            case 2007:
                if (ToastUtils.errorMessage != null && ToastUtils.errorMessage.length() > 0) {
                    showToast(context, errorMessage, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4001:
                showToast(context, "当前版本不兼容", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
