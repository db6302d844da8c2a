// Stand-in for the PageTracker page-view SDK (com.pagetracker, served by no registry): global switches
// read by ActivityTracker. Page views are recorded in memory only (ActivityTracker.getPageViews()),
// nothing is sent.
package com.pagetracker.config;

import android.util.Log;

public class PageTracker {

    static volatile boolean logEnabled = true;
    static volatile boolean enabled = false;

    private PageTracker() {
    }

    /** Turns the tracker's logcat output on or off. */
    public static void setLogEnabled(boolean on) {
        logEnabled = on;
    }

    /** Turns page recording on or off; ActivityTracker records nothing while off. */
    public static void setEnabled(boolean on) {
        enabled = on;
        log("enabled=" + on);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void log(String msg) {
        if (logEnabled) {
            Log.d("PageTracker", msg);
        }
    }
}
