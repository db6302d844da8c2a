// Stand-in for Umeng's online-parameter agent (com.umeng.onlineconfig, served by no registry; the
// shrunk code calls it as a singleton with one Context method, taken here as
// getInstance().updateOnlineConfig(Context)). No server is asked: each update request is recorded in
// memory and the parameters stay as they are.
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    private int updateRequests;
    private long lastUpdateRequest;

    private OnlineConfigAgent() {
    }

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    public synchronized void updateOnlineConfig(Context context) {
        updateRequests++;
        lastUpdateRequest = System.currentTimeMillis();
    }

    /** How many updates were asked for (the last at getLastUpdateRequest()). */
    public synchronized int getUpdateRequests() {
        return updateRequests;
    }

    public synchronized long getLastUpdateRequest() {
        return lastUpdateRequest;
    }
}
