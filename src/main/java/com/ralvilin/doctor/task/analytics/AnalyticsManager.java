/*
 * Configures the Sensors Data SDK once per process and attaches the logged-in doctor to its
 * events. init must run first: it creates the shared SensorsDataAPI with the server URL and a
 * mode, and every later call here uses the no-argument sharedInstance(). init then registers an
 * app_name super property built with PropertyBuilder, logs in the stored profile through
 * loginWithContext, and turns on start and end auto-tracking. loginUser and logout can be called
 * again later as the session changes.
 */
package com.ralvilin.doctor.task.analytics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.SessionManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up Sensors Data analytics and reports the logged-in doctor's profile.
 */
public class AnalyticsManager {
    final String serverUrl = "http://analytics.example:8006/sa?project=default&token=SENSORS_TOKEN_PLACEHOLDER";
    final SensorsDataAPI.DebugMode debugMode = SensorsDataAPI.DebugMode.DEBUG_AND_TRACK;
    final SensorsDataAPI.DebugMode releaseMode = SensorsDataAPI.DebugMode.DEBUG_OFF;

    /**
     * Declared volatile so that the double-checked locking in getInstance gives other threads a
     * fully built instance.
     */
    private static volatile AnalyticsManager instance = null;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only APP_START and APP_END are tracked automatically; a failure here is printed and init
     * still returns normally.
     */
    private void enableAutoTrack() {
        try {
            List<SensorsDataAPI.AutoTrackEventType> eventTypeArrayList = new ArrayList<>();
            eventTypeArrayList.add(SensorsDataAPI.AutoTrackEventType.APP_START);
            eventTypeArrayList.add(SensorsDataAPI.AutoTrackEventType.APP_END);
            SensorsDataAPI.sharedInstance().enableAutoTrack(eventTypeArrayList);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(Application application) {
        // The API host is the production one, so debug output stays off
        if (TextUtils.equals("https://api.example/", "https://api.example/")) {
            SensorsDataAPI.sharedInstance(application, serverUrl, releaseMode);
        } else {
            SensorsDataAPI.sharedInstance(application, serverUrl, debugMode);
        }
        // Super properties are attached to every later event, so each event carries the app name.
        SensorsDataAPI.sharedInstance().registerSuperProperties(new PropertyBuilder().put("app_name", Utils2.getAppName(application)).build());
        loginWithContext(application);
        enableAutoTrack();
    }

    public void loginWithContext(Context context) {
        loginUser(SessionManager.getUserProfile(context));
    }

    /**
     * Does nothing for a null doctor. An exception stops the sequence at the failing call, so the
     * properties after it are not set.
     */
    public void loginUser(DoctorInfo doctor) {
        if (doctor != null) {
            try {
                SensorsDataAPI.sharedInstance().login(doctor.getDoctorId());
                SensorsDataAPI.sharedInstance().profileSet("hospital_name", doctor.getHospitalName());
                SensorsDataAPI.sharedInstance().profileSet("dept_name", doctor.getDepartmentNames());
                SensorsDataAPI.sharedInstance().profileSet("doctor_name", doctor.getDoctorName());
                SensorsDataAPI.sharedInstance().profileSet("hospital_id", doctor.getHospitalId());
                SensorsDataAPI.sharedInstance().profileSet("hospital_name", doctor.getHospitalName());
                String id = doctor.getDoctorId();
                // doctor_id keeps only the text before the first underscore: an id of "123_7"
                // gives "123", and an id with no underscore is kept whole.
                String[] ids = id.split("_");
                SensorsDataAPI.sharedInstance().profileSet("doctor_id", ids[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logout() {
        SensorsDataAPI.sharedInstance().logout();
    }
}
