// Stand-in for the SensorsData AspectJ runtime aspect for view clicks (served by no registry): the
// app's pre-woven click handlers hand it their join point; when $AppClick auto-tracking is enabled
// it records the clicked view as an $AppClick event in SensorsDataAPI's in-memory list.
package com.sensorsdata.analytics.android.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.aspectj.lang.JoinPoint;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewOnClickListenerAspectj {

    private static final ViewOnClickListenerAspectj INSTANCE = new ViewOnClickListenerAspectj();

    public static ViewOnClickListenerAspectj aspectOf() {
        return INSTANCE;
    }

    /** After View.OnClickListener.onClick(View). */
    public void onViewClickAOP(JoinPoint joinPoint) {
        trackClick(joinPoint, "click");
    }

    /** After View.OnLongClickListener.onLongClick(View). */
    public void onViewLongClickAOP(JoinPoint joinPoint) {
        trackClick(joinPoint, "long_click");
    }

    private static void trackClick(JoinPoint joinPoint, String kind) {
        SensorsDataAPI api = SensorsDataAPI.sharedInstance();
        if (!api.isAutoTrackEnabled(SensorsDataAPI.AutoTrackEventType.APP_CLICK)) {
            return;
        }
        Object[] args = joinPoint.getArgs();
        if (args == null || args.length == 0 || !(args[0] instanceof View)) {
            return;
        }
        View view = (View) args[0];
        JSONObject p = new JSONObject();
        try {
            p.put("$element_type", view.getClass().getName());
            p.put("$click_kind", kind);
            if (view.getId() != View.NO_ID) {
                try {
                    p.put("$element_id", view.getResources().getResourceEntryName(view.getId()));
                } catch (Resources.NotFoundException ignored) {
                    // an id made in code has no name
                }
            }
            if (view instanceof TextView && ((TextView) view).getText() != null) {
                p.put("$element_content", ((TextView) view).getText().toString());
            }
            Activity activity = activityOf(view.getContext());
            if (activity != null) {
                p.put("$screen_name", activity.getClass().getName());
            }
        } catch (JSONException ignored) {
            // names are never null
        }
        api.track("$AppClick", p);
    }

    static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
