/*
 * Runs a consultation's uploads one at a time, oldest first. addUpload appends a path with its
 * progress, finish and error handlers and request parameters. startNextUpload then starts the head
 * of the queue as a MultipartUploadTask unless the running flag is set. Apart from the logged-out
 * reset, only resumeUpload clears that flag, so the task's handlers must call it when the task
 * ends for the queue to advance.
 */
package com.ralvilin.doctor.activity.add_consultation.upload;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralvilin.doctor.task.upload.MultipartUploadTask;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadQueue {
    private static Logger logger = LoggerFactory.getLogger(UploadQueue.class);
    /**
     * True from the moment a task starts until resumeUpload clears it; startNextUpload starts
     * nothing while it is true.
     */
    private Map<String, Boolean> uploadingStatus = new HashMap<>();
    private Map<String, MultipartUploadTask> uploadTasks = new HashMap<>();
    /**
     * These five lists run in parallel: addUpload appends to each together and startNextUpload
     * removes index 0 from each together, so one index describes one upload, oldest first.
     */
    private List<String> pendingPaths = new ArrayList<>();
    private List<Handler> progressHandlers = new ArrayList<>();
    private List<Handler> finishHandlers = new ArrayList<>();
    private List<Handler> errorHandlers = new ArrayList<>();
    private List<Map<String, String>> paramsList = new ArrayList<>();
    private Handler uploadEndHandler;

    // Starts the next queued upload unless one is already running for this consultation.
    private synchronized void startNextUpload(String consultationId) {
        // With no logged-in user, everything queued is dropped and nothing starts; running tasks
        // are forgotten, not cancelled.
        if (!SessionManager.loggedIn) {
            logger.debug("User have not login.");
            uploadingStatus.clear();
            uploadTasks.clear();
            pendingPaths.clear();
            progressHandlers.clear();
            finishHandlers.clear();
            errorHandlers.clear();
            paramsList.clear();

            return;
        }

        logger.debug("Private upload.ConsultationId is {}.", consultationId);
        boolean status = false;
        if (uploadingStatus.containsKey(consultationId)) {
            status = uploadingStatus.get(consultationId);
        }
        logger.debug("Uploading status is {}.", status);

        if (!status && pendingPaths.size() > 0) {
            List<String> paths = new ArrayList<String>();
            paths.add(pendingPaths.remove(0));
            logger.debug("Upload path: {}.", paths.get(0));

            MultipartUploadTask task = new MultipartUploadTask
                    (paths, progressHandlers.remove(0), finishHandlers.remove(0), errorHandlers.remove(0), paramsList.remove(0));
            uploadTasks.put(consultationId, task);
            task.setUploadUrl("https://api.example/app/consultation/upload");
            // The thread-pool executor lets tasks from different consultations' queues run at once
            // instead of waiting on AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            status = true;
        } else if (!status && uploadEndHandler != null) {
            // Nothing left to start: the queue has drained, so the end handler hears of it.
            Message message = new Message();
            Bundle data = new Bundle();
            data.putString("consultationId", consultationId);
            message.setData(data);
            uploadEndHandler.sendMessage(message);
        }

        // Stays false when nothing started, so the next addUpload can start at once.
        uploadingStatus.put(consultationId, status);
    }

    public void setUploadEndHandler(Handler uploadEndHandler) {
        this.uploadEndHandler = uploadEndHandler;
    }

    /**
     * UploadManager calls this from each finish and error handler. It clears the running flag and
     * the task, then starts the next queued upload.
     */
    public void resumeUpload(String consultationId) {
        logger.debug("Continue upload.ConsultationId is {}.", consultationId);
        uploadingStatus.put(consultationId, false);
        uploadTasks.remove(consultationId);
        startNextUpload(consultationId);
    }

    public void addUpload(String consultationId, String path, Handler progressHandler, Handler finishHandler, Handler errorHandler, Map<String, String> params) {
        logger.debug("Upload path is {}.", path);
        pendingPaths.add(path);
        progressHandlers.add(progressHandler);
        finishHandlers.add(finishHandler);
        errorHandlers.add(errorHandler);
        paramsList.add(params);

        startNextUpload(consultationId);
    }

    /**
     * Cancels only the running task, interrupting it; queued entries and the running flag are left
     * as they are.
     */
    public void cancelUpload(String consultationId) {
        if (uploadTasks.containsKey(consultationId)) {
            uploadTasks.get(consultationId).cancel(true);
            uploadTasks.remove(consultationId);
        }
    }

    /**
     * Returns false for a consultation id that has never started a task.
     */
    public boolean isUploading(String consultationId) {
        logger.debug("ConsultationId is {}.", consultationId);
        return uploadingStatus.containsKey(consultationId) ? uploadingStatus.get(consultationId) : false;
    }
}
