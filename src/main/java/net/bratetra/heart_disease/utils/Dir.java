/*
 * Gives the app's storage folders under a heart_disease directory at the external storage root,
 * and turns a Uri into a file path. Every folder getter builds its File from getBaseDir, calls
 * mkdirs when the folder is missing, and returns the File even if creation failed, so callers
 * cannot assume it exists. getPathFromUri returns the Uri's own path for file or scheme-less Uris,
 * looks up the DATA column for content Uris, and returns null for anything else.
 */
package net.bratetra.heart_disease.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 文件目录
 */
public class Dir {
    private static final String TAG = Dir.class.getSimpleName();

    /**
     * Evaluated on each call, so the base follows whatever external storage directory the system
     * reports at that moment.
     */
    private static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/heart_disease";
    }

    /**
     * 获取缓存文件目录
     */
    public static File getCache() {
        // The leading slash in the child name does not make it absolute; java.io.File still
        // resolves it under the base directory, as in the other getters.
        File dir = new File(getBaseDir(), "/aacCache");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    public static File getCameraDir() {
        File dir = new File(getBaseDir(), "/camera");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 获取数据库文件目录
     */
    public static File getDb() {
        File dir = new File(getBaseDir(), "/database");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * 获取日志文件目录
     */
    public static File getLog() {
        File dir = new File(getBaseDir(), "/log");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        String result = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null)
                result = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme))
                result = uri.getPath();
            else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // Only the first row's DATA column is read; a null cursor, an empty result or a
                // missing column leaves result null.
                Cursor cursor = context.getContentResolver().query(
                        uri,
                        new String[]{MediaStore.Images.ImageColumns.DATA},
                        null, null, null);

                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            result = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return result;
    }
}
