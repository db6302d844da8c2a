package com.ralvilin.doctor.task.sync;

import com.ralvilin.doctor.activity.main.presenter.ConsultationSync;
import com.ralvilin.doctor.app.LoginTaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the app back in step with the servers: logs in to the IM service again when it is not
 * online with the current doctor, and loads the consultations still pending locally.
 */
public class SyncTasks {

    private static Logger logger = LoggerFactory.getLogger(SyncTasks.class);
    private static SyncTasks instance;

    public static synchronized SyncTasks getInstance() {
        if (instance == null) {
            instance = new SyncTasks();
        }
        return instance;
    }

    public void sync() {
        logger.debug("Sync.");
        LoginTaskManager.getInstance().loginWithoutFeedback();
        ConsultationSync.getInstance().queryConsultations();
    }
}
