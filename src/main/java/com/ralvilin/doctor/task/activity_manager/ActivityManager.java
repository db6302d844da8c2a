/*
 * Keeps a process-wide list of open activities so the app can finish all of them, finish all but
 * the main and consultation screens, or end the process. getInstance lazily creates the shared
 * instance and fills the class names that finishAllExceptMain spares. addActivity and
 * removeActivity keep the list in step, with an active flag deciding whether removals apply. Both
 * finish methods drain the list from its end and send a broadcast: finishAllActivities sends it
 * before finishing, finishAllExceptMain after.
 */
package com.ralvilin.doctor.task.activity_manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ralvilin.doctor.activity.main.view.ConsultationActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.BroadcastActions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityManager extends Application {

    private static Logger LOGGER = LoggerFactory.getLogger(ActivityManager.class);

    /**
     * Holds activities in the order they were added, so draining from the last index finishes the
     * newest first.
     */
    private List<Activity> activities = new LinkedList<Activity>();
    private static ActivityManager instance;
    private static List<String> allowedActivityNames;
    private boolean active = true;

    public static ActivityManager getInstance() {
        LOGGER.debug("Get instance.");
        // The allowed names are filled only here, on the first call, together with the instance.
        if (null == instance) {
            instance = new ActivityManager();

            allowedActivityNames = new ArrayList<String>();
            allowedActivityNames.add(MainFragmentActivity.class.getName());
            allowedActivityNames.add(ConsultationActivity.class.getName());
        }
        return instance;
    }

    // 添加Activity到容器中
    public void addActivity(Activity activity) {
        LOGGER.debug("Add activity class name is {}.", activity.getClass().getName());
        // Turns removals back on for the activities added after a full finish.
        active = true;
        activities.add(activity);
    }

    // 遍历所有Activity并finish，然后退出进程
    public void exit() {
        LOGGER.debug("System exit.");
        // Every tracked activity is finished before the process is ended with status 0.
        finishAllActivities();
        System.exit(0);
    }

    /**
     * Once finishAllActivities has cleared active, removals are ignored. Adding an activity sets
     * active back to true, so later removals are applied again.
     */
    public void removeActivity(Activity activity) {
        LOGGER.debug("Remove activity class name is {}.", activity.getClass().getName());
        if (active) {
            LOGGER.debug("Remove success.");
            activities.remove(activity);
        }
    }

    public void finishAllActivities() {
        // Cleared first, so removeActivity ignores calls until the next addActivity.
        active = false;
        try {
            App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_HD_EXIT_LOGON));
            // Walking from the last index keeps the lower indices valid while removing; with three
            // entries it removes index 2, then 1, then 0.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.remove(i);
                if (null != activity) {
                    LOGGER.debug("Finish activity class name is {}.", activity.getClass().getName());
                    activity.finish();
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, so entries not yet reached stay in the list.
            e.printStackTrace();
        }
    }

    public void finishAllExceptMain() {
        try {
            // Every entry leaves the list, but only activities whose class name is not in
            // allowedActivityNames are finished; the spared ones are no longer tracked.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.remove(i);
                if ((null != activity) && (!allowedActivityNames.contains(activity.getClass().getName()))) {
                    LOGGER.debug("Finish activity class name is {}.", activity.getClass().getName());
                    activity.finish();
                }
            }

            // Sent only after the loop completes without an exception.
            App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_HD_RETURN_MAIN));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
