package net.bratetra.heart_disease.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the date strings of server replies into display text. The accepted forms are
 * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" and "yyyy-MM-dd"; anything else is shown as it came.
 */
public class DateUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private static Date parse(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        for (String pattern : PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
                format.setLenient(false);
                return format.parse(v);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Days from the day of date to today: 0 today, 1 yesterday, negative for a future day.
     */
    private static int daysBefore(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        clearTime(day);
        Calendar today = Calendar.getInstance();
        clearTime(today);
        return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / (24 * 3600 * 1000.0));
    }

    private static void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Time of a chat message: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" earlier this
     * year and "yyyy-MM-dd HH:mm" before that.
     */
    public static String getTimeOfMessage(String time) {
        Date date = parse(time);
        if (date == null) {
            return time == null ? "" : time;
        }
        int days = daysBefore(date);
        if (days == 0) {
            return format("HH:mm", date);
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", date);
        }
        Calendar c = Calendar.getInstance();
        int thisYear = c.get(Calendar.YEAR);
        c.setTime(date);
        if (c.get(Calendar.YEAR) == thisYear) {
            return format("MM-dd HH:mm", date);
        }
        return format("yyyy-MM-dd HH:mm", date);
    }

    /**
     * Age from a birth date: "N岁" from one year on, "N个月" below. An unreadable date gives "".
     */
    public static String getAge(String birthDate) {
        Date date = parse(birthDate);
        if (date == null) {
            return "";
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        if (months < 0) {
            months = 0;
        }
        if (months < 12) {
            return months + "个月";
        }
        return (months / 12) + "岁";
    }

    /**
     * When a pending follow-up was finished: "今天 HH:mm", "昨天 HH:mm", "N天前" within a week,
     * otherwise the date "yyyy-MM-dd".
     */
    public static String getTimeOfPendingPatientActivity(String finishTime) {
        Date date = parse(finishTime);
        if (date == null) {
            return finishTime == null ? "" : finishTime;
        }
        int days = daysBefore(date);
        if (days == 0) {
            return "今天 " + format("HH:mm", date);
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", date);
        } else if (days > 1 && days < 7) {
            return days + "天前";
        }
        return format("yyyy-MM-dd", date);
    }
}
