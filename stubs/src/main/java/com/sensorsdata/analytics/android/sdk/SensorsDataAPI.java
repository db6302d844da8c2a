// Stand-in for the SensorsData analytics SDK (com.sensorsdata.analytics.android, served by no
// registry): track, login, profile and auto-tracked events ($AppStart/$AppEnd from the activity
// lifecycle, $AppClick/$AppViewScreen from the runtime aspects when enabled) are recorded in memory as
// JSON records (getEvents()), with the registered super properties merged into each track event.
// Nothing is ever sent to the server URL.
package com.sensorsdata.analytics.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SensorsDataAPI {

    public enum DebugMode {
        DEBUG_OFF, DEBUG_ONLY, DEBUG_AND_TRACK
    }

    public enum AutoTrackEventType {
        APP_START, APP_END, APP_CLICK, APP_VIEW_SCREEN
    }

    private static SensorsDataAPI instance;

    private final Context appContext;
    private final String serverUrl;
    private final DebugMode debugMode;
    private final String anonymousId = UUID.randomUUID().toString();
    private String loginId;
    private final JSONObject superProperties = new JSONObject();
    private final List<AutoTrackEventType> autoTrackTypes = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private boolean lifecycleWatched;

    private SensorsDataAPI(Context context, String serverUrl, DebugMode debugMode) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serverUrl = serverUrl;
        this.debugMode = debugMode;
    }

    /** Creates the shared instance on the first call; later calls return it unchanged. */
    public static synchronized SensorsDataAPI sharedInstance(Context context, String serverUrl, DebugMode debugMode) {
        if (instance == null) {
            instance = new SensorsDataAPI(context, serverUrl, debugMode);
        }
        return instance;
    }

    /** The shared instance; before sharedInstance(Context, ...) ran, one that records nothing. */
    public static synchronized SensorsDataAPI sharedInstance() {
        if (instance == null) {
            return Disabled.INSTANCE;
        }
        return instance;
    }

    private static final class Disabled {
        static final SensorsDataAPI INSTANCE = new SensorsDataAPI();
    }

    private SensorsDataAPI() {
        this.appContext = null;
        this.serverUrl = null;
        this.debugMode = DebugMode.DEBUG_OFF;
    }

    private boolean records() {
        return appContext != null;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public DebugMode getDebugMode() {
        return debugMode;
    }

    /**
     * Turns on the given automatic events. APP_START/APP_END follow the application's activities:
     * $AppStart when the first activity starts, $AppEnd when the last one stops.
     */
    public synchronized void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        if (!records()) {
            return;
        }
        for (AutoTrackEventType t : eventTypes) {
            if (!autoTrackTypes.contains(t)) {
                autoTrackTypes.add(t);
            }
        }
        if (!lifecycleWatched && appContext instanceof Application) {
            lifecycleWatched = true;
            ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                private int started;

                @Override
                public void onActivityStarted(Activity activity) {
                    if (started++ == 0 && isAutoTrackEnabled(AutoTrackEventType.APP_START)) {
                        track("$AppStart", screenProperties(activity));
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (started > 0 && --started == 0 && isAutoTrackEnabled(AutoTrackEventType.APP_END)) {
                        track("$AppEnd", screenProperties(activity));
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    public synchronized boolean isAutoTrackEnabled(AutoTrackEventType type) {
        return records() && autoTrackTypes.contains(type);
    }

    /** Properties added to every later track event (a later value under the same key wins). */
    public synchronized void registerSuperProperties(JSONObject properties) {
        if (properties == null) {
            return;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                superProperties.put(key, properties.get(key));
            } catch (JSONException ignored) {
                // key came from the object itself
            }
        }
    }

    /** Ties later events to this login id; records a $SignUp when the id changes. */
    public synchronized void login(String id) {
        if (!records() || id == null || id.equals(loginId)) {
            return;
        }
        loginId = id;
        JSONObject e = record("track_signup", "$SignUp", superProperties);
        put(e, "original_id", anonymousId);
    }

    public synchronized void logout() {
        loginId = null;
    }

    public synchronized void profileSet(String property, Object value) {
        if (!records()) {
            return;
        }
        JSONObject props = new JSONObject();
        put(props, property, value == null ? JSONObject.NULL : value);
        record("profile_set", null, props);
    }

    public synchronized void track(String eventName, JSONObject properties) {
        if (!records()) {
            return;
        }
        JSONObject props = copy(superProperties);
        if (properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(props, key, properties.opt(key));
            }
        }
        record("track", eventName, props);
    }

    /** The distinct id events carry: the login id, or the anonymous id before login. */
    public synchronized String getDistinctId() {
        return loginId != null ? loginId : anonymousId;
    }

    /** Every recorded event, oldest first: {type, event, distinct_id, time, properties}. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    private JSONObject record(String type, String event, JSONObject properties) {
        JSONObject e = new JSONObject();
        put(e, "type", type);
        if (event != null) {
            put(e, "event", event);
        }
        put(e, "distinct_id", getDistinctId());
        put(e, "time", System.currentTimeMillis());
        put(e, "properties", copy(properties));
        events.add(e);
        return e;
    }

    static JSONObject screenProperties(Object screen) {
        JSONObject p = new JSONObject();
        put(p, "$screen_name", screen.getClass().getName());
        return p;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? new JSONObject() : new JSONObject(o.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException ignored) {
            // keys here are never null and values are JSON values
        }
    }
}
