// Stand-in for the PageTracker SDK's ActivityTracker (com.pagetracker, served by no registry):
// attach(Activity) watches the application's activities and records each page view (activity class,
// start time, time shown) in memory while PageTracker is enabled. It never sends anything.
package com.pagetracker.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.pagetracker.config.PageTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /** One finished page view. */
    public static class PageView {
        public final String page;
        public final long startTime;
        public final long durationMs;

        PageView(String page, long startTime, long durationMs) {
            this.page = page;
            this.startTime = startTime;
            this.durationMs = durationMs;
        }
    }

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private Application application;
    private final Map<Activity, long[]> shown = new HashMap<>();
    private final List<PageView> pageViews = new ArrayList<>();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Starts watching the activity's application (once); the given activity counts as shown from
     * now if it is already resumed or about to be.
     */
    public synchronized void attach(Activity activity) {
        if (application == null) {
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(this);
        }
        if (!shown.containsKey(activity)) {
            shown.put(activity, new long[]{System.currentTimeMillis(), SystemClock.elapsedRealtime()});
        }
        PageTracker.log("attach " + activity.getClass().getName());
    }

    /** The page views recorded so far, oldest first. */
    public synchronized List<PageView> getPageViews() {
        return new ArrayList<>(pageViews);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        shown.put(activity, new long[]{System.currentTimeMillis(), SystemClock.elapsedRealtime()});
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        long[] start = shown.remove(activity);
        if (start != null && PageTracker.isEnabled()) {
            PageView view = new PageView(activity.getClass().getName(), start[0],
                    SystemClock.elapsedRealtime() - start[1]);
            pageViews.add(view);
            PageTracker.log("page " + view.page + " " + view.durationMs + "ms");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        shown.remove(activity);
    }
}
