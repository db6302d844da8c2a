package com.ralvilin.doctor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvilin.doctor.utils.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's static helpers: sizes, keyboard, time text, network state, version, device id, the
 * saved session cookie, files and intents.
 */
public class Utils2 {

    private static Logger logger = LoggerFactory.getLogger(Utils2.class);

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Characters the name field does not take.
     */
    private static final Pattern SPECIAL_CHARS = Pattern.compile(
            "[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?\\\\\"！￥…（）—【】‘；：”“’。，、？·]");

    // ---- sizes and keyboard ----

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken()
                    : activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Drops punctuation and emoji typed into the field; earlier filters of the field stay.
     */
    public static void setSpecialCharFilter(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                boolean changed = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isSurrogate(c) || SPECIAL_CHARS.matcher(String.valueOf(c)).matches()) {
                        changed = true;
                    } else {
                        kept.append(c);
                    }
                }
                return changed ? kept.toString() : null;
            }
        };
        InputFilter[] old = editText.getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = filter;
        editText.setFilters(filters);
    }

    /**
     * Takes the click listener off the view and gives it back after delay ms, so repeated taps in
     * between do nothing.
     */
    public static void setDelayedClickListener(final View view, long delay, final View.OnClickListener listener) {
        view.setOnClickListener(null);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setOnClickListener(listener);
            }
        }, delay);
    }

    // ---- time text ----

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDateTime(long time) {
        return TimeFormatter.formatTimestamp(time, DATE_TIME);
    }

    /**
     * "yyyy-MM-dd HH:mm"; callers cut the year off with substring.
     */
    public static String formatTimeMinute(long time) {
        return TimeFormatter.formatTimestamp(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * "yyyy-MM-dd HH:mm" of a deadline; callers cut the year off with substring(5).
     */
    public static String formatDeadline(long time) {
        return TimeFormatter.formatTimestamp(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * "yyyy年MM月dd日 HH:mm"; callers cut the year off with substring(5).
     */
    public static String formatChineseDate(long time) {
        return TimeFormatter.formatTimestamp(time, "yyyy年MM月dd日 HH:mm");
    }

    /**
     * "yyyy-MM-dd".
     */
    public static String formatDate(long time) {
        return TimeFormatter.formatTimestamp(time, "yyyy-MM-dd");
    }

    /**
     * A span of milliseconds as "HH:mm:ss".
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss", the form compareTimeWithDelay reads.
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date());
    }

    /**
     * Compares time1 with time2 moved on by days days (both "yyyy-MM-dd HH:mm:ss"): -1 when
     * time1 is earlier, 0 when equal, 1 when later. Text that cannot be read counts as long
     * past, giving 1.
     */
    public static int compareTimeWithDelay(String time1, String time2, int days) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.US);
        try {
            long first = format.parse(time1).getTime();
            long second = format.parse(time2).getTime() + days * 24L * 60 * 60 * 1000;
            return first < second ? -1 : (first == second ? 0 : 1);
        } catch (ParseException | NullPointerException e) {
            logger.error("Compare time failed.", e);
            return 1;
        }
    }

    /**
     * Counts from 10000 up as "1.2万", smaller ones as they are.
     */
    public static String formatWanCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return String.format(Locale.US, "%.1f万", count / 10000f);
    }

    // ---- network ----

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkOk(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifi(Context context) {
        return isWifiConnected(context);
    }

    // ---- app and device ----

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Package info not found.", e);
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * The version the update prompt was answered for: the installed version code.
     */
    public static String getUpdateInfo(Context context) {
        return String.valueOf(getVersionCode(context));
    }

    public static String getAppName(Application application) {
        return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
    }

    /**
     * ANDROID_ID, or a random id kept in the preferences where the system gives none.
     */
    public static String getDeviceId2(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = SessionManager.getSharedPrefs(context).getString("device_uuid", "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                SessionManager.getSharedPrefs(context).edit().putString("device_uuid", id).apply();
            }
        }
        return id;
    }

    /**
     * An 11-digit mainland mobile number starting with 1.
     */
    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && phone.matches("^1\\d{10}$");
    }

    /**
     * Whether a task of this app still holds activities.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAppAlive(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.baseActivity != null && context.getPackageName().equals(task.baseActivity.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(200);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service != null && className.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void vibrate2(Context context, int millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(millis);
        }
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void dialPhone(Activity activity, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }

    // ---- session ----

    /**
     * The session cookie saved by saveToken, "" when none.
     */
    public static String getToken(Context context) {
        return SessionManager.getSharedPrefs(context).getString("session_cookie", "");
    }

    public static void saveToken(Context context, String cookie) {
        SessionManager.getSharedPrefs(context).edit().putString("session_cookie", cookie).apply();
    }

    /**
     * Ends the session on this device: the session cookie, in memory and saved, and the session
     * state SessionManager.logout clears.
     */
    public static void clearAppData(Context context) {
        HttpSession.cookie = "";
        SessionManager.getSharedPrefs(context).edit().remove("session_cookie").apply();
        SessionManager.logout();
    }

    /**
     * The uploaded signature image of the logged-in doctor, "" when none.
     */
    public static String getSignatureUrl(Context context) {
        return SessionManager.getSharedPrefs(context).getString(SessionManager.userId + "_signature_url", "");
    }

    public static void saveSignatureUrl(Context context, String url) {
        SessionManager.getSharedPrefs(context).edit().putString(SessionManager.userId + "_signature_url", url).apply();
    }

    // ---- files ----

    /**
     * A file's address for another app: through the app's FileProvider from Android 7, where a
     * file:// address may not leave the app, and the file:// address below that.
     */
    public static Uri sharedFileUri(Context context, File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
    }

    private static void openFile(Activity activity, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openWord(Activity activity, String path) {
        openFile(activity, path, "application/msword");
    }

    public static void openExcel(Activity activity, String path) {
        openFile(activity, path, "application/vnd.ms-excel");
    }

    public static void openPowerPoint(Activity activity, String path) {
        openFile(activity, path, "application/vnd.ms-powerpoint");
    }

    public static void openPdf(Activity activity, String path) {
        openFile(activity, path, "application/pdf");
    }

    /**
     * The file's length in bytes, 0 when it does not exist.
     */
    public static long getFileSize(File file) {
        return file != null && file.exists() ? file.length() : 0;
    }

    /**
     * The first frame of a local or remote video, or null.
     */
    public static Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            logger.error("Get video frame failed.", e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                logger.error("Release retriever failed.", e);
            }
        }
    }

    /**
     * Copies a file and lets the media scanner know the copy is there.
     */
    public static void copyFile(Context context, String fromPath, String toPath) {
        File target = new File(toPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(fromPath);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            logger.error("Copy file failed.", e);
            return;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.error("Close failed.", e);
            }
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Deletes a file or a directory with everything under it; true when it is gone.
     */
    public static boolean deleteFileRecursive(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileRecursive(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Deletes everything under the directory and keeps the directory.
     */
    public static void clearDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileRecursive(child);
            }
        }
    }

    /**
     * Makes the app's folder on external storage (ml_home) and its file cache folder.
     */
    public static void createRootDir() {
        new File(Environment.getExternalStorageDirectory(), "ml_home").mkdirs();
        new File(SessionManager.getCacheDirectory()).mkdirs();
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Whether the app's private files hold a file of this name.
     */
    public static boolean isInternalFileExists(Context context, String name) {
        return !TextUtils.isEmpty(name) && context.getFileStreamPath(name).exists();
    }

    public static boolean checkInternalFileExists(Context context, String name) {
        return isInternalFileExists(context, name);
    }

    /** Decodes a picture from the app's private files; the stream is closed either way. */
    public static Bitmap decodeInternalFile(Context context, String name) throws FileNotFoundException {
        InputStream stream = context.openFileInput(name);
        try {
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                logger.error("IOException.", e);
            }
        }
    }

    public static void deleteInternalFile(Context context, String name) {
        context.deleteFile(name);
    }

    /**
     * A copy of the array without the item at index.
     */
    public static JSONArray removeJsonItem(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }
}
