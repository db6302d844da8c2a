package com.ralvilin.doctor.utils;

import android.content.Context;

/**
 * Date text for the screens; times are epoch milliseconds (as numbers or decimal text).
 */
public class DateUtils {

    /**
     * "yyyy-MM-dd".
     */
    public static String formatDate(long time) {
        return TimeFormatter.formatTimestamp(time, "yyyy-MM-dd");
    }

    public static String formatDate(long time, String pattern) {
        return TimeFormatter.formatTimestamp(time, pattern);
    }

    /**
     * time is epoch milliseconds as decimal text; text that is no number gives "".
     */
    public static String format(String time, String pattern) {
        try {
            return TimeFormatter.formatTimestamp(Long.parseLong(time), pattern);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String formatTime(String time, String pattern) {
        return format(time, pattern);
    }

    /**
     * The current time in the form Utils2.compareTimeWithDelay reads ("yyyy-MM-dd HH:mm:ss").
     */
    public static String getCurrentDate() {
        return Utils2.getCurrentDateTime();
    }

    /**
     * Today as "HH:mm", yesterday, a weekday this week, otherwise the date (see
     * TimeFormatter.formatRelativeDate).
     */
    public static String getFriendlyTime(Context context, String time) {
        return TimeFormatter.formatRelativeDate(context, time);
    }
}
