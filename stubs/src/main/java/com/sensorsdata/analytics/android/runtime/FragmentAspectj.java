// Stand-in for the SensorsData AspectJ runtime aspect for fragments (served by no registry):
// fragmentOnCreateViewMethod runs the woven onCreateView body (proceed) and returns its view;
// onResume/setUserVisibleHint record an $AppViewScreen event in SensorsDataAPI's in-memory list
// when that auto-tracking is enabled and the fragment is now shown.
package com.sensorsdata.analytics.android.runtime;

import android.support.v4.app.Fragment;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAspectj {

    private static final FragmentAspectj INSTANCE = new FragmentAspectj();

    public static FragmentAspectj aspectOf() {
        return INSTANCE;
    }

    /** Around Fragment.onCreateView: returns what the original body returns. */
    public Object fragmentOnCreateViewMethod(ProceedingJoinPoint joinPoint) throws Throwable {
        return joinPoint.proceed();
    }

    /** After Fragment.setUserVisibleHint(boolean). */
    public void setUserVisibleHintMethod(JoinPoint joinPoint) {
        trackScreen(joinPoint);
    }

    /** After Fragment.onResume(). */
    public void onResumeMethod(JoinPoint joinPoint) {
        trackScreen(joinPoint);
    }

    private static void trackScreen(JoinPoint joinPoint) {
        SensorsDataAPI api = SensorsDataAPI.sharedInstance();
        if (!api.isAutoTrackEnabled(SensorsDataAPI.AutoTrackEventType.APP_VIEW_SCREEN)) {
            return;
        }
        Object target = joinPoint.getTarget();
        if (!(target instanceof Fragment)) {
            return;
        }
        Fragment fragment = (Fragment) target;
        if (!fragment.isResumed() || fragment.isHidden() || !fragment.getUserVisibleHint()) {
            return;
        }
        JSONObject p = new JSONObject();
        try {
            p.put("$screen_name", fragment.getClass().getName());
            if (fragment.getActivity() != null) {
                p.put("$title", String.valueOf(fragment.getActivity().getTitle()));
            }
        } catch (JSONException ignored) {
            // names are never null
        }
        api.track("$AppViewScreen", p);
    }
}
