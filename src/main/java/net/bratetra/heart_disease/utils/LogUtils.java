/*
 * Reads the username and password that LoginUtils.login saves in the user_info preferences; each
 * returns an empty string when nothing has been saved.
 */
package net.bratetra.heart_disease.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LogUtils {
    /**
     * 获取当前登陆的用户名
     */

    public static String getLoginName(Context context) {
        SharedPreferences spf = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return spf.getString("username", "");
    }

    /**
     * 获取当前登陆用户的密码
     */
    public static String getPassword(Context context) {
        SharedPreferences spf = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return spf.getString("password", "");
    }
}
