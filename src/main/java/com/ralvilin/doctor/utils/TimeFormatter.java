/*
 * Turns second counts, epoch-millisecond timestamps and timestamp strings into display text.
 * formatRelativeDate is the main path. It first refreshes daysSinceMonday through
 * countDaysToMonday. It then picks a clock time, the yesterday text, a weekday name from
 * getWeekdayName, or a short date, by how far the timestamp lies before today's midnight.
 */
package com.ralvilin.doctor.utils;

import android.content.Context;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.app.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert duration or timestamp into human readable date/time/datetime string.
 */

@SuppressWarnings("unused")
public class TimeFormatter {

    private static Logger logger = LoggerFactory.getLogger(TimeFormatter.class);

    /**
     * 距离本周一的天数
     */
    private static int daysSinceMonday = 0;

    /**
     * 将传过来的时间长度格式化成需要的方式
     * @param usedTime 时间长度
     * @return 返回格式化后的时间
     */
    public static String formatDuration(int usedTime) {
        String resultTime;

        // Negative input gives "00:00". Zero also gives "00:00", through the normal path.
        if (usedTime < 0) {
            resultTime = "00:00";
        } else {
            int hour = 0;
            int hourRemainder = 0;
            int second = 0;
            int secondRemainder = 0;

            // second holds whole minutes here. Example: 3725 gives hour 1, remainder 125, 2 in
            // second and 5 in secondRemainder, so "01:02:05". 59 has no hour part and gives
            // "00:59".
            hour = usedTime / 3600;
            hourRemainder = (usedTime - hour * 3600);
            second = hourRemainder / 60;
            secondRemainder = (usedTime - hour * 3600 - second * 60) % 60;

            StringBuilder builder = new StringBuilder();
            // The hour part appears only when it is not zero. Ten hours and up print without
            // padding, so 100 hours gives "100:".
            if (hour > 0) {
                if (hour > 9) {
                    builder.append(hour).append(":");
                } else {
                    builder.append("0").append(hour).append(":");
                }
            }

            if (second != 0) {
                if (second > 9) {
                    builder.append(second).append(":");
                } else {
                    builder.append("0").append(second).append(":");
                }
            } else {
                builder.append("00:");
            }

            if (secondRemainder > 9) {
                builder.append(secondRemainder);
            } else {
                builder.append("0").append(secondRemainder);
            }

            resultTime = builder.toString();
        }

        return resultTime;
    }

    /**
     * format is a SimpleDateFormat pattern applied in the default locale and time zone. A bad
     * pattern throws IllegalArgumentException to the caller.
     */
    public static String formatTimestamp(long timestamp, String format) {
        //返回指定格式日期
        SimpleDateFormat f = new SimpleDateFormat(format);
        Date date = new Date(timestamp);
        return f.format(date);
    }

    public static String formatRelativeDate(Context context, String time) {
        logger.debug("Format date time.Time is {}.", time);

        String result = "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {

            // Runs first so that the weekday branch below uses this week's offset.
            countDaysToMonday();

            // null or empty gives "". A non-numeric string makes Long.valueOf throw, and the catch
            // below also turns that into "".
            if (time == null || "".equals(time)) {
                result = "";
            } else {
                Date date = new Date(Long.valueOf(time));
                String dateStr = f.format(date);

                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(date.getTime());

                java.util.Calendar now = java.util.Calendar.getInstance();
                // now and today both end up at today's midnight. yesterday is one day earlier, and
                // Calendar rolls a DATE of 0 back into the previous month.
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);

                java.util.Calendar today = java.util.Calendar.getInstance();
                today.set(Calendar.YEAR, now.get(Calendar.YEAR));
                today.set(Calendar.MONTH, now.get(Calendar.MONTH));
                today.set(Calendar.DATE, now.get(Calendar.DATE));
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                java.util.Calendar yesterday = java.util.Calendar.getInstance();
                yesterday.set(Calendar.YEAR, now.get(Calendar.YEAR));
                yesterday.set(Calendar.MONTH, now.get(Calendar.MONTH));
                yesterday.set(Calendar.DATE, now.get(Calendar.DATE) - 1);
                yesterday.set(Calendar.HOUR_OF_DAY, 0);
                yesterday.set(Calendar.MINUTE, 0);
                yesterday.set(Calendar.SECOND, 0);
                yesterday.set(Calendar.MILLISECOND, 0);

                java.util.Calendar monday = java.util.Calendar.getInstance();
                monday.setTimeInMillis(date.getTime());
                // monday is the timestamp's own day moved forward by daysSinceMonday. If that
                // reaches today's midnight, the timestamp falls in this week. On a Wednesday the
                // offset is 2, so a Monday timestamp lands on Wednesday and shows its weekday
                // name. The Sunday before lands on Tuesday and falls through to a date.
                monday.set(Calendar.DATE, monday.get(Calendar.DATE) + daysSinceMonday);
                monday.set(Calendar.HOUR_OF_DAY, 0);
                monday.set(Calendar.MINUTE, 0);
                monday.set(Calendar.SECOND, 0);
                monday.set(Calendar.MILLISECOND, 0);

                // Any time at or after today's midnight, later ones included, shows as HH:mm, the
                // part after the space in dateStr.
                if (!calendar.before(today)) {    // 今天
                    result = dateStr.split(" ")[1];
                } else if (calendar.before(today) && !calendar.before(yesterday)) {   // 昨天
                    result = App.getInstance().getString(R.string.txt_yesterday);
                } else if (monday.getTimeInMillis() >= now.getTimeInMillis()) {
                    java.util.Calendar calendar1 = java.util.Calendar.getInstance();
                    calendar1.setTimeInMillis(date.getTime());
                    result = getWeekdayName(context, calendar1);
                } else {
                    // y-M-d adds no padding. Within the current year the year is dropped, leaving
                    // M-d. Otherwise the first two characters of the year are cut, so a four-digit
                    // year shows as its last two digits.
                    f = new SimpleDateFormat("y-M-d");

                    dateStr = f.format(date);
                    String nowStr = f.format(now.getTime());
                    String[] splitNowStr = nowStr.split("-");
                    String[] splitDate = dateStr.split("-");
                    if (splitNowStr[0].equals(splitDate[0])) {
                        result = dateStr.substring(dateStr.indexOf("-") + 1);
                    } else {
                        result = dateStr.substring(2);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return result;
    }

    /**
     * Names are produced by "EEEE" in the Chinese locale so they match the cases below. Any other text gives "".
     */
    private static String getWeekdayName(Context context, java.util.Calendar calendar) {
        logger.debug("Print day.Time is {}.", calendar.getTimeInMillis());

        String result = "";

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", Locale.CHINESE);
            String weekday = simpleDateFormat.format(calendar.getTime());

            switch (weekday) {
                case "星期一":
                    result = context.getString(R.string.txt_monday);
                    break;
                case "星期二":
                    result = context.getString(R.string.txt_tuesday);
                    break;
                case "星期三":
                    result = context.getString(R.string.txt_wednesday);
                    break;
                case "星期四":
                    result = context.getString(R.string.txt_thursday);
                    break;
                case "星期五":
                    result = context.getString(R.string.txt_friday);
                    break;
                case "星期六":
                    result = context.getString(R.string.txt_saturday);
                    break;
                case "星期日":
                    result = context.getString(R.string.txt_sunday);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        return result;
    }

    private static void countDaysToMonday() {
        logger.debug("Count week days.");

        daysSinceMonday = 0;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Steps back one day at a time until it reaches Monday, counting the steps; when today is
        // Monday the count is 0.
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            calendar.add(Calendar.DATE, -1);
            daysSinceMonday += 1;
        }
    }
}
