// Stand-in for the Zhuge analytics SDK (com.zhuge.analysis, served by no registry): identify and
// track calls are recorded in memory as JSON events (getEvents()); flush marks the buffered ones as
// flushed. Nothing is ever sent.
package com.zhuge.analysis.stat;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ZhugeSDK {

    private static final ZhugeSDK INSTANCE = new ZhugeSDK();

    private Context appContext;
    private String distinctId;
    private final List<JSONObject> events = new ArrayList<>();
    private int flushedCount;

    private ZhugeSDK() {
    }

    public static ZhugeSDK getInstance() {
        return INSTANCE;
    }

    /** Starts a session for the app; repeated calls keep the first context. */
    public synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** Sets the user that later events belong to and records the user's properties. */
    public synchronized void identify(Context context, String userId, JSONObject properties) {
        init(context);
        distinctId = userId;
        record("identify", userId, properties);
    }

    public synchronized void track(Context context, String event) {
        track(context, event, null);
    }

    public synchronized void track(Context context, String event, JSONObject properties) {
        init(context);
        record("track", event, properties);
    }

    /** Marks every buffered event as flushed (they stay readable through getEvents()). */
    public synchronized void flush(Context context) {
        flushedCount = events.size();
    }

    /** All recorded events, oldest first: {type, name, distinct_id, time, properties}. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    /** How many recorded events have not been flushed yet. */
    public synchronized int getPendingCount() {
        return events.size() - flushedCount;
    }

    private void record(String type, String name, JSONObject properties) {
        JSONObject e = new JSONObject();
        try {
            e.put("type", type);
            e.put("name", name);
            e.put("distinct_id", distinctId);
            e.put("time", System.currentTimeMillis());
            e.put("properties", properties == null ? new JSONObject() : new JSONObject(properties.toString()));
        } catch (JSONException ignored) {
            // the values above are all valid JSON values
        }
        events.add(e);
    }
}
