/*
 * Stores the user's chosen language in shared preferences and applies it to a context's resources.
 * getLanguage and setLanguage read and write the value "language_value" in the preferences file
 * "language_key", where a missing value means "auto". getLocaleTag maps the stored value to a tag
 * string. applyLanguage resolves "auto" to the system language and updates the resource
 * configuration on a new thread. The preferences object is opened from the first context passed
 * and reused on later calls.
 */
package com.ralvilin.doctor.task.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageManager {

    private static Logger LOGGER = LoggerFactory.getLogger(LanguageManager.class);

    private SharedPreferences preferences = null;
    private static LanguageManager instance;

    public static LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }

        return instance;
    }

    public String getLanguage(Context context) {
        LOGGER.debug("Get current language.");
        // Returned as is if opening or reading the preferences throws.
        String language = "auto";

        try {
            if (preferences == null) {
                preferences = context.getSharedPreferences("language_key", Context.MODE_PRIVATE);
            }
            language = preferences.getString("language_value", "auto");
        } catch (Exception ex) {
            LOGGER.error("Exception", ex);
        }

        return language;
    }

    public void setLanguage(Context context, String language) {
        LOGGER.debug("Set current language.Language is {}.", language);
        try {
            if (preferences == null) {
                preferences = context.getSharedPreferences("language_key", Context.MODE_PRIVATE);
            }
            // apply writes to disk asynchronously, while the in-memory value changes at once.
            preferences.edit().putString("language_value", language).apply();
        } catch (Exception ex) {
            LOGGER.error("Exception", ex);
        }
    }

    /**
     * "zh" and "en" map to their tags; anything else, including "auto", falls back to "zh-cn".
     * getLanguage may be called twice.
     */
    public String getLocaleTag(Context context) {
        if ("zh".equals(getLanguage(context))) {
            return "zh-cn";
        } else if ("en".equals(getLanguage(context))) {
            return "en-us";
        } else {
            return "zh-cn";
        }
    }

    public void applyLanguage(final Context context) {
        LOGGER.debug("Change language.");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String lan = getLanguage(context);
                    LOGGER.debug("Current language is {}.", lan);
                    // A device language of "fr" with "auto" stored gives show "fr", which the next
                    // line turns into Chinese, since only "en" selects English.
                    String show = "auto".equals(lan) ? Locale.getDefault().getLanguage() : lan;
                    Locale locale = "en".equals(show) ? new Locale("en") : new Locale("zh", "CN");
                    LOGGER.debug("Show language is {}.", show);
                    Resources resources = context.getResources();// 获得res资源对象

                    DisplayMetrics metrics = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
                    Configuration config = resources.getConfiguration();// 获得设置对象
                    // Changes the configuration object held by these resources before it is pushed
                    // back.
                    config.setLocale(locale);
                    resources.updateConfiguration(config, metrics);// 语言更换生效的代码!
                } catch (Exception ex) {
                    LOGGER.error("Exception", ex);
                }
            }
        };
        // Returns before the configuration is updated, so a caller reading resources right away
        // may still see the old locale.
        new Thread(runnable).start();
    }
}
