package com.ralvilin.doctor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Screen sizes, the soft keyboard and short display texts for the ward, video and wallet screens.
 */
public class DensityUtils {

    /**
     * Longest side a decoded thumbnail keeps.
     */
    private static final int MAX_BITMAP_SIDE = 1024;

    public static int dp2px(Context context, float dp) {
        return Utils2.dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return Utils2.dpToPx(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return Utils2.dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return Utils2.dpToPx(context, dp);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static void hideKeyboard(Activity activity) {
        Utils2.hideKeyboard(activity);
    }

    public static void showKeyboard(Activity activity) {
        Utils2.showKeyboard(activity);
    }

    public static void openKeyboard(Activity activity) {
        Utils2.showKeyboard(activity);
    }

    public static void openInput(Activity activity) {
        Utils2.showKeyboard(activity);
    }

    public static void showSoftInput(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void closeKeyboard(Activity activity, EditText editText) {
        hideSoftInput(activity, editText);
    }

    /**
     * A length in milliseconds as "mm:ss" ("HH:mm:ss" from an hour up).
     */
    public static String formatDuration(int millis) {
        return TimeFormatter.formatDuration(millis / 1000);
    }

    /**
     * "MM-dd HH:mm" after callers drop the year: the full text is "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long time) {
        return Utils2.formatTimeMinute(time);
    }

    /**
     * time is epoch milliseconds as decimal text; text that is no number gives "".
     */
    public static String formatTime(String time) {
        try {
            return Utils2.formatTimeMinute(Long.parseLong(time));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String formatDate(Long time) {
        return time == null ? "" : Utils2.formatDate(time);
    }

    public static String formatCount(int count) {
        return Utils2.formatWanCount(count);
    }

    /**
     * The image at path, scaled down by powers of two until its longer side fits 1024 pixels; null
     * when it cannot be read.
     */
    public static Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_BITMAP_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static String getVersionName(Activity activity) {
        return Utils2.getVersionName(activity);
    }

    public static boolean isNetworkUsable(Activity activity) {
        return Utils2.isNetworkConnected(activity);
    }

    /**
     * The analytics event names a patient page view goes under: the general one and the one of
     * the entry the screen was opened from (the "type_sensorsdata" extra).
     */
    public static String[] getTrackTypes(int sensorsType) {
        return new String[]{"patient_page_view", "patient_page_view_" + sensorsType};
    }
}
