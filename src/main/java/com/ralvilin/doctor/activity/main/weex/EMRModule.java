/*
 * Weex module whose JS-callable callback records an analytics event and opens EMRMenuActivity,
 * passing the consultation id, the patient id (empty string when null), the name and IS_CIRCLE
 * true in a "data" bundle. It does nothing when no App instance exists, and any exception is
 * logged rather than passed back to the script.
 */
package com.ralvilin.doctor.activity.main.weex;

import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.activity.consultation_info.view.emr.EMRMenuActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRModule extends WXModule {

    private static Logger logger = LoggerFactory.getLogger(EMRModule.class);

    @JSMethod(uiThread = false)
    public void callback(String consultationId, String patientId, String name) {
        logger.debug("EMR callback.Id is {}.", consultationId);
        try {
            if (App.getInstance() != null) {
                EventTracker.getInstance().trackEvent(App.getInstance(), "病例详情-病历");
                Bundle b = new Bundle();
                b.putString("consultationId", consultationId);
                b.putString("patientId", patientId == null ? "" : patientId);
                b.putString("name", name);
                b.putBoolean("IS_CIRCLE", true);
                Intent intent = new Intent(App.getInstance(), EMRMenuActivity.class);
                intent.putExtra("data", b);
                // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }


}
