package com.ralvilin.doctor.utils.cache;

import android.content.Context;
import android.os.Environment;

import com.ralvilin.doctor.utils.Utils2;

import java.io.File;

/**
 * Keeps the app's cache folders under external storage (ml_home) small: the screens remove
 * cached files that have not changed for a week, and logout empties them.
 */
public class CacheCleaner {

    /**
     * Files older than this are removed by cleanCache, cleanFiles and cleanTemp.
     */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    /**
     * Downloaded images, web pages and videos.
     */
    private static final String[] CACHE_DIRS = {"cache_image", "cache_html", "cache_video"};

    /**
     * Downloaded documents and voice files.
     */
    private static final String[] FILE_DIRS = {"cache_file", "cache_voice"};

    /**
     * Recordings and pictures made for sending.
     */
    private static final String[] TEMP_DIRS = {"armCache", "picture"};

    private static CacheCleaner instance;

    private final Context context;

    private CacheCleaner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CacheCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new CacheCleaner(context);
        }
        return instance;
    }

    public void cleanCache() {
        removeOld(CACHE_DIRS);
    }

    public void cleanFiles() {
        removeOld(FILE_DIRS);
    }

    /**
     * Also removes old files of the app's own cache directory.
     */
    public void cleanTemp() {
        removeOld(TEMP_DIRS);
        removeOld(context.getCacheDir(), System.currentTimeMillis() - MAX_AGE);
    }

    /**
     * Empties every cache folder, so nothing of one user's stays for the next.
     */
    public static void clean() {
        for (String[] dirs : new String[][]{CACHE_DIRS, FILE_DIRS, TEMP_DIRS}) {
            for (String dir : dirs) {
                Utils2.clearDirectory(root(dir));
            }
        }
    }

    private static File root(String dir) {
        return new File(Environment.getExternalStorageDirectory(), "ml_home/" + dir);
    }

    private static void removeOld(String[] dirs) {
        long limit = System.currentTimeMillis() - MAX_AGE;
        for (String dir : dirs) {
            removeOld(root(dir), limit);
        }
    }

    private static void removeOld(File dir, long limit) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                removeOld(child, limit);
            } else if (child.lastModified() < limit) {
                child.delete();
            }
        }
    }
}
