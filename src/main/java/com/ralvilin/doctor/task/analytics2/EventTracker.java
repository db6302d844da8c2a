package com.ralvilin.doctor.task.analytics2;

import android.content.Context;

import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.Iterator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据统计
 */

public class EventTracker {

    /**
     * Logger shared by all instances.
     */
    private static Logger logger = LoggerFactory.getLogger(EventTracker.class);

    /**
     * Created lazily on the first getInstance call and reused after that.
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
        // The identity is userId and username joined by "_", e.g. userId "12" and username "doc"
        // give "12_doc". The same text is sent below.
        logger.debug("Identify.Login id is {}.", SessionManager.userId + "_" + SessionManager.username);

        //上报
        DoctorInfo doctorInfo = SessionManager.getUserProfile(context);
        // Nothing is reported while no profile is cached; getUserProfile may start a refresh
        // instead.
        if (doctorInfo != null) {
            // Exceptions from building or sending the properties are swallowed and do not reach
            // the caller.
            try {
                org.json.JSONObject properties = new org.json.JSONObject();
                properties.put("name", doctorInfo.getDoctorName());
                properties.put("医院", doctorInfo.getHospitalName());

                // Department names are joined with commas and the last comma is cut, e.g. values A
                // and B give "A,B". No departments give "".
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
                com.zhuge.analysis.c.a.a().b(context, SessionManager.userId + "_" + SessionManager.username, properties);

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
        com.zhuge.analysis.c.a.a().a(context, event);
    }

    /**
     * 带参数的事件上报
     * @param context 上下文
     * @param event 事件名称
     * @param params 事件参数
     */
    public void trackEventWithParams(Context context, String event, JSONObject params) {
        logger.debug("Event name is {}.", event);
        // A null params is passed on as it is; only its logging is skipped.
        if (params != null) {
            logger.debug("Event parameter is {}.", params.toString());
        }
        com.zhuge.analysis.c.a.a().a(context, event, params);
    }
}
