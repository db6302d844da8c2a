/*
 * Weex module whose JS-callable callback records an analytics event and opens MediasActivity with
 * the consultation id, the patient id (empty string when null), an IS_PHONE flag and IS_CIRCLE
 * true. Unlike the sibling modules it passes no name. It does nothing without an App instance and
 * logs any exception.
 */
package com.ralvilin.doctor.activity.main.weex;

import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.activity.consultation_info.view.MediasActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesModule extends WXModule {

    private static Logger logger = LoggerFactory.getLogger(FilesModule.class);

    @JSMethod(uiThread = false)
    public void callback(String consultationId, String patientId, String source) {
        logger.debug("Files callback.Id is {}.", consultationId);
        try {
            if (App.getInstance() != null) {
                EventTracker.getInstance().trackEvent(App.getInstance(), "病例详情-更多附件");
                Bundle b = new Bundle();
                b.putString("consultationId", consultationId);
                b.putString("patientId", patientId == null ? "" : patientId);
                // IS_PHONE is true only for the exact string "APP"; calling equals on the literal
                // gives false for a null source instead of throwing.
                b.putBoolean("IS_PHONE", "APP".equals(source));
                b.putBoolean("IS_CIRCLE", true);
                Intent intent = new Intent(App.getInstance(), MediasActivity.class);
                intent.putExtra("data", b);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }


}
