/*
 * Static helpers used across the app: blank-string checks, dp/px conversion, soft keyboard
 * control, app version lookup, weekday labels, and reads of login and profile values kept in
 * SharedPreferences. Most preference reads use the "user_info" file and fall back to an empty
 * string, so callers get "" rather than null when nothing was stored. Density and package name
 * come from the App singleton unless a Context is passed in.
 */
package net.bratetra.heart_disease.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.List;

import net.bratetra.heart_disease.app.App;
import net.bratetra.heart_disease.model.ImpressionTag;
import android.util.Pair;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Null, "" and whitespace-only strings such as "   " all count as empty.
     */
    public static boolean isEmpty(String v) {
        return v == null || v.trim().isEmpty();
    }

    public static void exit(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks the system to kill this package's background processes; processes in the foreground
        // are left running by this call.
        activityManager.killBackgroundProcesses(App.getInstance().getPackageName());
    }

    public static int dip2px(float dpValue) {
        final float scale = App.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Same rounding as the App-based overload, but uses the density of the given Context's
     * resources.
     */
    public static int dip2px(Context ctx, float dpValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    public static int px2dip(Context ctx, float pxValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Divides by density and rounds the same way: 27px at density 2.625 gives 10.29 + 0.5,
        // cast to 10.
        return (int) (pxValue / scale + 0.5f);
    }


    public static void openInput(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
        // shown hides it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void closeInput(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the focused view's window token; with nothing focused the call is skipped
        // and the keyboard stays as it is.
        View view = act.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns the version name and code as a pair, or null if the package lookup throws, so
     * callers must null-check the result.
     */
    public static Pair<String, Integer> getVersion(Context ctx) {
        Pair<String, Integer> result = null;
        try {
            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageInfo(App.getInstance().getPackageName(), 0);
            result = new Pair<>(packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersion", e);
        }
        return result;
    }

    /**
     * Maps a Calendar day-of-week constant to a short Chinese weekday label; any value outside
     * Calendar.SUNDAY..SATURDAY returns an empty string.
     */
    public static String getWeekDesc(int value) {
        String week = "";
        switch (value) {
            case Calendar.MONDAY:
                week = "周一";
                break;
            case Calendar.TUESDAY:
                week = "周二";
                break;
            case Calendar.WEDNESDAY:
                week = "周三";
                break;
            case Calendar.THURSDAY:
                week = "周四";
                break;
            case Calendar.FRIDAY:
                week = "周五";
                break;
            case Calendar.SATURDAY:
                week = "周六";
                break;
            case Calendar.SUNDAY:
                week = "周日";
                break;
        }
        return week;
    }

    public static void saveDiseaseTypes(Context ctx, String diseaseId) {
        // commit writes synchronously and returns only after the value is stored.
        SharedPreferences.Editor editor = ctx.getSharedPreferences("disease_type", Context.MODE_PRIVATE).edit();
        editor.putString("disease_type", diseaseId);
        editor.commit();
    }

    public static String getDiseaseTypes(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sp.getString("disease_type", "");
    }



    public static String getLoginToken(Context ctx) {
        // The in-memory HttpUtil session token wins; only when it is empty is the stored
        // "x-auth-token" read, and "" comes back if neither is set.
        return HttpUtil.sessionTokenValue.isEmpty() ? ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("x-auth-token", "") : HttpUtil.sessionTokenValue;
    }

    public static String getLoginName(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sp.getString("username", "");
    }

    public static String getPassword(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sp.getString("password", "");
    }

    public static String getDoctorName(Context ctx) {
        return ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("name", "");
    }

    public static boolean isDirector(Context ctx) {
        // True only when the stored role is exactly 3; a missing role defaults to 0 and gives
        // false.
        return ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("role", 0) == 3;
    }

    public static String getPhases(Context ctx) {
        return ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("phases", "");
    }

    public static List<ImpressionTag> getImpressions(Context ctx) {
        String v = ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("impressions", "");
        // The stored JSON text is decoded by JsonUtils; the anonymous TypeToken subclass keeps the
        // generic List<ImpressionTag> type available at runtime. With nothing stored, JsonUtils
        // receives "".
        return JsonUtils.toList(v, new TypeToken<List<ImpressionTag>>() {}.getType());
    }
}
