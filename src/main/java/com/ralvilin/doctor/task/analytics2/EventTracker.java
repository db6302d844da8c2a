/*
 * Sends usage analytics to the ZhugeSDK through one shared EventTracker. init passes its Context
 * to the SDK. reportLogin ties later events to a user id built as userId_username from the
 * SessionManager statics. The trackPageView and track overloads turn their arguments into a
 * JSONObject with PropertyBuilder and send it through trackEventWithParams, using the App instance
 * as the Context. flush asks the SDK to send the events it has buffered.
 */
package com.ralvilin.doctor.task.analytics2;

import android.content.Context;

import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.analytics.PropertyBuilder;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.Iterator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据统计
 */

public class EventTracker {

    private static Logger logger = LoggerFactory.getLogger(EventTracker.class);

    /**
     * Set by the first getInstance call and reused after that.
     */
    private static EventTracker instance;

    /**
     * 获取统计实例
     * @return 返回统计实例
     */
    public static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }

        return instance;
    }

    /**
     * 上报数据
     * @param context 上下文
     */
    public void reportLogin(Context context) {
        // The id logged here is the same userId_username string passed to identify below, read
        // from SessionManager at call time.
        logger.debug("Identify.Login id is {}.", SessionManager.userId + "_" + SessionManager.username);

        //上报
        DoctorInfo doctorInfo = SessionManager.getUserProfile(context);
        // With no cached profile, identify is not called. getUserProfile then starts a refresh, so
        // a later reportLogin can find a profile.
        if (doctorInfo != null) {
            // Any exception in this block, from a JSON put or a null department map, is swallowed,
            // and identify is then not called.
            try {
                org.json.JSONObject properties = new org.json.JSONObject();
                properties.put("name", doctorInfo.getDoctorName());
                properties.put("医院", doctorInfo.getHospitalName());

                // Department names are joined with commas in the map's iteration order, then the
                // trailing comma is cut: values a and b give "a,b," trimmed to "a,b". An empty map
                // leaves "", so the substring step is skipped.
                String depart = "";
                Iterator iterator = doctorInfo.getDepartments().values().iterator();
                while (iterator.hasNext()) {
                    depart = depart + (String) iterator.next() + ",";
                }

                if (depart.length() > 0) {
                    depart = depart.substring(0, depart.lastIndexOf(","));
                }

                properties.put("科室", depart);

                //识别上报
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().identify(context, SessionManager.userId + "_" + SessionManager.username, properties);

            } catch (Exception e) {
            }
        }
    }

    /**
     * 事件上报
     * @param context 上下文
     * @param event 事件名称
     */
    public void trackEvent(Context context, String event) {
        logger.debug("Event name is {}.", event);
        // Sends the event with no properties; trackEventWithParams is the way to attach them.
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().track(context, event);
    }

    /**
     * 带参数的事件上报
     * @param context 上下文
     * @param event 事件名称
     * @param params 事件参数
     */
    public void trackEventWithParams(Context context, String event, JSONObject params) {
        logger.debug("Event name is {}.", event);
        // params may be null. It is logged only when present and is handed to the SDK as given.
        if (params != null) {
            logger.debug("Event parameter is {}.", params.toString());
        }
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().track(context, event, params);
    }

    /**
     * 初始化统计
     * @param context 上下文
     */
    public void init(Context context) {
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().init(context);
    }

    /**
     * 上报缓存的事件
     */
    public void flush() {
        // Uses the App instance rather than a caller's Context, so no Context has to be passed in.
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().flush(App.getInstance());
    }

    /**
     * 页面浏览上报
     * @param page 页面类名
     * @param title 页面标题
     * @param name 页面名称
     */
    public void trackPageView(String page, String title, String name) {
        // The event name is the name argument, not the page. page and title go in as its
        // properties.
        trackEventWithParams(App.getInstance(), name, new PropertyBuilder().put("page", page)
                .put("title", title).build());
    }

    /**
     * 患者页面浏览上报, 每个类型一个事件
     */
    public void trackPageView(String[] types, String title, String hid, String commHName, String deptName,
                              String bedNo, String wardName, String patientNo, String patientName) {
        // Each type becomes its own event with the same properties, so three types send three
        // events and an empty array sends none.
        for (String type : types) {
            trackEventWithParams(App.getInstance(), type, new PropertyBuilder().put("title", title)
                    .put("hid", hid).put("comm_h_name", commHName).put("dept_name", deptName)
                    .put("bed_no", bedNo).put("ward_name", wardName).put("patient_no", patientNo)
                    .put("patient_name", patientName).build());
        }
    }

    /**
     * 患者事件上报
     * @param event 事件名称
     * @param date 日期 yyyy-MM-dd
     */
    public void track(String event, String date, String hid, String commHName, String deptName,
                      String patientNo, String patientName) {
        // The six arguments after event go in under the keys shown, and event is the event name.
        trackEventWithParams(App.getInstance(), event, new PropertyBuilder().put("date", date)
                .put("hid", hid).put("comm_h_name", commHName).put("dept_name", deptName)
                .put("patient_no", patientNo).put("patient_name", patientName).build());
    }

    /**
     * 病历事件上报
     * @param type 事件名称
     * @param date 入院日期 yyyy-MM-dd
     * @param label 页面标签
     */
    public void track(String type, String date, String hid, String commHName, String deptName, String groupName,
                      String diagnosis, String patientNo, String patientName, String firstType, String secondType,
                      String label) {
        // Same pattern with eleven properties. The event name comes from type.
        trackEventWithParams(App.getInstance(), type, new PropertyBuilder().put("date", date)
                .put("hid", hid).put("comm_h_name", commHName).put("dept_name", deptName)
                .put("group_name", groupName).put("diagnosis", diagnosis).put("patient_no", patientNo)
                .put("patient_name", patientName).put("first_type", firstType).put("second_type", secondType)
                .put("label", label).build());
    }
}
