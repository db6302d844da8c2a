/*
 * Forwards named events to MobclickAgent with a user_info value made of the session user id and
 * the doctor name, joined by a comma. An event is dropped when checkStatus equals "NOT_CHECK" or
 * when no stored profile exists. getInstance creates the single instance lazily, without locking.
 */
package com.ralvilin.doctor.task.event;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UmengTracker {
    private static UmengTracker instance;

    private static Logger logger = LoggerFactory.getLogger(UmengTracker.class);

    public static UmengTracker getInstance() {
        logger.debug("Get instance.");

        if (instance == null) {
            instance = new UmengTracker();
        }
        return instance;
    }

    public void onEvent(Context context, String event) {
        logger.debug("Umeng on event.Event type is {}.", event);
        if (!TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK") && SessionManager.getUserProfile(context) != null) {
            Map<String, String> value = new HashMap<>();
            value.put("user_info", SessionManager.userId + "," + SessionManager.getUserProfile(context).getDoctorName());
            MobclickAgent.onEvent(context, event, value);
        }
    }

    public void onEvent(Context context, String event, Map<String, String> value) {
        logger.debug("Umeng on event.Event type is {}.", event);
        if (!TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK") && SessionManager.getUserProfile(context) != null) {
            // Writes user_info into the caller's map and replaces any value already under that
            // key, so the map must be non-null and mutable.
            value.put("user_info", SessionManager.userId + "," + SessionManager.getUserProfile(context).getDoctorName());
            MobclickAgent.onEvent(context, event, value);
        }
    }
}
