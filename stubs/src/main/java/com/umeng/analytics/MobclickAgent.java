// Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics, served by no registry): page,
// session and custom events are recorded in memory (getEvents()); nothing is ever sent.
// The app calls two boolean settings whose real names the shrunk code does not show; they are taken
// here as openActivityDurationTrack (the app times pages itself with onPageStart/onPageEnd) and
// enableEncrypt.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /** One recorded call: kind is "page_start", "page_end", "resume", "pause" or "event". */
    public static class Event {
        public final String kind;
        public final String name;
        public final Map<String, String> values;
        public final long time;

        Event(String kind, String name, Map<String, String> values) {
            this.kind = kind;
            this.name = name;
            this.values = values == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(values));
            this.time = System.currentTimeMillis();
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static boolean activityDurationTrack = true;
    private static boolean encrypt = false;

    private MobclickAgent() {
    }

    /** When on, onResume/onPause also time the activity itself as a page. */
    public static synchronized void openActivityDurationTrack(boolean on) {
        activityDurationTrack = on;
    }

    /** Whether logs would be encrypted before sending (kept as a setting; nothing is sent). */
    public static synchronized void enableEncrypt(boolean on) {
        encrypt = on;
    }

    public static synchronized boolean isEncryptEnabled() {
        return encrypt;
    }

    public static synchronized void onPageStart(String page) {
        events.add(new Event("page_start", page, null));
    }

    public static synchronized void onPageEnd(String page) {
        events.add(new Event("page_end", page, null));
    }

    public static synchronized void onResume(Context context) {
        events.add(new Event("resume", context.getClass().getName(), null));
        if (activityDurationTrack) {
            events.add(new Event("page_start", context.getClass().getName(), null));
        }
    }

    public static synchronized void onPause(Context context) {
        if (activityDurationTrack) {
            events.add(new Event("page_end", context.getClass().getName(), null));
        }
        events.add(new Event("pause", context.getClass().getName(), null));
    }

    public static synchronized void onEvent(Context context, String eventId, Map<String, String> values) {
        events.add(new Event("event", eventId, values));
    }

    /** Everything recorded so far, oldest first. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
