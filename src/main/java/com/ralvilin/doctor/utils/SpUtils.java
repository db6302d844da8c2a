package com.ralvilin.doctor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvilin.doctor.activity.me.wallet.Wallet;
import com.ralvilin.doctor.activity.me.wallet.WexinBind;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.json.JsonUtils2;

/**
 * Values in the app's preferences file (SessionManager.getSharedPrefs). get and put pick the
 * getter/putter from the value's type: Boolean, Integer, Long, Float, otherwise a String.
 */
public class SpUtils {

    private static final String KEY_WALLET = "wallet";
    private static final String KEY_WEXIN_BIND = "wexin_bind";

    /**
     * The stored value, or defaultValue when the key is absent; the result has defaultValue's type.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = SessionManager.getSharedPrefs(context);
        if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(key, (Float) defaultValue);
        }
        return prefs.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = SessionManager.getSharedPrefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SessionManager.getSharedPrefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        SessionManager.getSharedPrefs(context).edit().remove(key).apply();
    }

    /**
     * The wallet last saved for the logged-in user, or null.
     */
    public static Wallet getWallet() {
        String json = (String) get(App.getInstance(), SessionManager.userId + "_" + KEY_WALLET, "");
        return json.isEmpty() ? null : JsonUtils2.fromJson(json, Wallet.class);
    }

    public static void saveWallet(Wallet wallet) {
        put(App.getInstance(), SessionManager.userId + "_" + KEY_WALLET, JsonUtils2.toJson(wallet));
    }

    /**
     * The WeChat bind state last saved for the logged-in user, or null.
     */
    public static WexinBind getWexinBind() {
        String json = (String) get(App.getInstance(), SessionManager.userId + "_" + KEY_WEXIN_BIND, "");
        return json.isEmpty() ? null : JsonUtils2.fromJson(json, WexinBind.class);
    }

    /**
     * Saves the bind state; true when it differs from the one saved before.
     */
    public static boolean saveWexinBind(WexinBind wexinBind) {
        String key = SessionManager.userId + "_" + KEY_WEXIN_BIND;
        String json = JsonUtils2.toJson(wexinBind);
        boolean changed = !json.equals(get(App.getInstance(), key, ""));
        put(App.getInstance(), key, json);
        return changed;
    }
}
