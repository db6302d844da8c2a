/*
 * Uploads a consultation's draft and failed attachments one file at a time and reports progress
 * and outcome by broadcast. startUpload gathers pending attachments and their sizes, seeds the
 * byte totals, then queues each file through uploadFile on the consultation's UploadQueue and
 * marks it uploading. Each file's handlers fold transferred bytes into uploadedBytes and
 * finishedBytes, set attachment statuses, retry failures and call resumeUpload so the queue starts
 * its next file. progressHandler and completeHandler run database work and broadcasts on new
 * threads. completeHandler judges from attachment statuses whether the consultation finished,
 * failed or is still going.
 */
package com.ralvilin.doctor.activity.add_consultation.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralvilin.doctor.activity.add_consultation.bean.CaseAttachment;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getInstance hands out one shared instance. The queues and byte-count maps are static fields,
 * while pendingFiles and retryCount belong to the instance.
 */
public class UploadManager {
    private static Logger logger = LoggerFactory.getLogger(UploadManager.class);

    private static UploadManager instance;
    /**
     * Holds one UploadQueue per consultation id, created on first use by getQueue; each queue runs
     * that consultation's files one after another.
     */
    private static Map<String, UploadQueue> queues = new HashMap<String, UploadQueue>();

    /**
     * Per consultation, the summed sizes of files that have finished. These maps are synchronized
     * because the per-file handlers and the threads started by completeHandler and progressHandler
     * read and write them.
     */
    private static Map<String, Long> finishedBytes = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * finishedBytes plus the share of the file now uploading; the numerator of the percent in
     * updateProgress.
     */
    private static Map<String, Long> uploadedBytes = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Per consultation, each attachment's size keyed by its URL, which is the path that
     * uploadFile's handlers look it up by.
     */
    private static Map<String, Map<String, Long>> fileSizes = Collections.synchronizedMap(new HashMap<String, Map<String, Long>>());
    /**
     * Summed size of every attachment of the consultation, finished ones included; the denominator
     * of the percent.
     */
    private static Map<String, Long> totalBytes = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Last progress string reported for the consultation, whichever file sent it; a repeat of the
     * same value is ignored.
     */
    private static Map<String, String> lastProgress = Collections.synchronizedMap(new HashMap<String, String>());

    public Handler emptyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Returns the consultation's queue, creating and storing one on first request so that later
     * calls share it.
     */
    private UploadQueue getQueue(String consultationId) {
        if (queues.containsKey(consultationId)) {
            return queues.get(consultationId);
        }

        UploadQueue queue = new UploadQueue();
        queues.put(consultationId, queue);
        return queue;
    }

    /**
     * Per consultation, the attachments waiting or in flight; collectPendingFiles adds to it and
     * removeFile drops files that finished or finally failed.
     */
    private Map<String, ArrayList<CaseAttachment>> pendingFiles = new HashMap<>();
    /**
     * A single counter shared by every file and consultation; any finished upload, or giving up
     * after retries, sets it back to 0.
     */
    private int retryCount = 0;

    /**
     * Lazily creates the instance. emptyHandler, completeHandler and progressHandler use the
     * no-argument Handler constructor, which binds them to the Looper of the thread making this
     * first call, so that thread must have a Looper.
     */
    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /**
     * Receives a message after each file finishes, after a file finally fails, and from
     * startUpload when nothing is pending. It decides the consultation's outcome from its
     * attachment statuses.
     */
    private Handler completeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.debug("All upload end.");

            final Bundle data = msg.getData();
            if (data != null) {
                // The DAO queries and broadcasts run on a new thread rather than on the Looper
                // thread this handler is bound to.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String consultationId = data.getString("consultationId");
                        List<CaseAttachment> draftList = SessionManager.getInstance().getAttachmentDao().findByStatus(consultationId, "status_draft");
                        List<CaseAttachment> uploadingList = SessionManager.getInstance().getAttachmentDao().findByStatus(consultationId, "status_uploading");
                        List<CaseAttachment> errorList = SessionManager.getInstance().getAttachmentDao().findByStatus(consultationId, "status_error");

                        Intent intent = new Intent(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS);
                        Bundle bundle = new Bundle();
                        bundle.putString("consultationId", consultationId);
                        // No attachment is draft, uploading or error, so the consultation is
                        // finished; the message's own bundle, with result true added, goes out as
                        // the data extra.
                        if (draftList.size() == 0 && uploadingList.size() == 0 && errorList.size() == 0) {
                            logger.debug("All success.");
                            saveStatus(consultationId, "status_finished");

                            data.putBoolean("result", true);
                            intent.putExtra("data", data);
                            App.getInstance().sendBroadcast(intent);

                            // Dropping the byte counts and last progress lets the next startUpload
                            // rebuild them from the database and treat its first progress report
                            // afresh.
                            totalBytes.remove(consultationId);
                            finishedBytes.remove(consultationId);
                            uploadedBytes.remove(consultationId);
                            fileSizes.remove(consultationId);
                            lastProgress.remove(consultationId);
                        } else if (draftList.size() == 0 && uploadingList.size() == 0 && errorList.size() > 0) {
                            saveStatus(consultationId, "status_error");

                            data.putBoolean("result", false);
                            intent.putExtra("data", data);
                            App.getInstance().sendBroadcast(intent);

                            totalBytes.remove(consultationId);
                            finishedBytes.remove(consultationId);
                            uploadedBytes.remove(consultationId);
                            fileSizes.remove(consultationId);
                            lastProgress.remove(consultationId);
                        } else {
                            // Files are still draft or uploading, so only the progress is
                            // refreshed.
                            updateProgress(data);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Receives a message from a file's progress handler after uploadedBytes changes; it recomputes
     * and broadcasts the percent on a new thread.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.debug("All upload end.");

            final Bundle data = msg.getData();
            if (data != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(data);
                    }
                }).start();
            }
        }
    };

    /**
     * Rewrites the whole record with the new status, under the lock that updateProgress holds, so
     * neither saves over the other's change.
     */
    private synchronized void saveStatus(String consultationId, String status) {
        List<ConsultationRecord> consultationRecords = SessionManager.getInstance().getConsultationRecordDao().findByConsultationId(consultationId);
        if (consultationRecords.size() > 0) {
            ConsultationRecord consultation = consultationRecords.get(0);
            consultation.setStatus(status);
            SessionManager.getInstance().getConsultationRecordDao().update(consultation);
        }
    }

    /**
     * Percent is uploadedBytes over totalBytes, truncated: 150 of 400 bytes gives 37. The Double
     * keeps the division from being integral, which would give 0 until the end. Without both
     * entries, progress stays 0. Only the progress column is written, under saveStatus's lock; the
     * percent is worked out before waiting for it, while the byte maps still hold this upload.
     */
    private void updateProgress(Bundle data) {
        String consultationId = data.getString("consultationId");
        int progress = 0;
        if (totalBytes.containsKey(consultationId) && uploadedBytes.containsKey(consultationId)) {
            progress = (int) ((Double.valueOf(uploadedBytes.get(consultationId)) / totalBytes.get(consultationId)) * 100);
        }
        synchronized (this) {
            SessionManager.getInstance().getConsultationRecordDao().updateUploadProgress(consultationId, progress);
        }

        Intent intent = new Intent(BroadcastActions.ACTION_SEND_CONSULTATION_PROGRESS);
        Bundle bundle = new Bundle();
        bundle.putString("consultationId", consultationId);
        bundle.putInt("progress", progress);
        intent.putExtra("data", bundle);
        App.getInstance().sendBroadcast(intent);

        Intent intent1 = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
        Bundle bundle1 = new Bundle();
        bundle1.putString("consultationId", consultationId);
        intent1.putExtra("data", bundle1);
        App.getInstance().sendBroadcast(intent1);
    }

    /**
     * Appends one file to the consultation's queue with a progress, finish and error handler. path
     * is the attachment URL and seqNumber is its position, which the handlers use to find its size
     * and its record. The three Handlers bind to the calling thread's Looper. Each call, retries
     * included, adds a new entry at the back of the queue.
     */
    private void uploadFile(final String consultationId, final String path, final int seqNumber, final String uploadType, final String fileLabel) {
        logger.debug("Private upload: {} and {}.", consultationId, path);

        Map<String, String> params = new HashMap<String, String>();
        // Every file is sent with media type IMAGE.
        params.put("mediaType", "IMAGE");
        params.put("consultationId", consultationId);
        params.put("seqNumber", String.valueOf(seqNumber));
        params.put("uploadType", uploadType);
        params.put("fileLabel", fileLabel);

        final UploadQueue queue = getQueue(consultationId);
        queue.addUpload(consultationId, path, new Handler() {
            @Override
            public synchronized void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                if (data != null) {
                    String progress = data.getString("progress");
                    // Only a progress string that differs from the last one recorded for the
                    // consultation updates the counts; the first one seen is just recorded by the
                    // branch below.
                    if (lastProgress.containsKey(consultationId) && !(lastProgress.get(consultationId).equals(progress))) {
                        lastProgress.put(consultationId, progress);

                        Map<String, Long> fileSize = null;
                        if (fileSizes.containsKey(consultationId)) {
                            fileSize = fileSizes.get(consultationId);
                        }

                        if (fileSize != null && fileSize.containsKey(path)) {
                            // Progress must be a whole-number percent string, or Long.valueOf
                            // throws. For a 2000-byte file at "25", addSize is 500, and with
                            // finishedBytes at 1000, uploadedBytes becomes 1500.
                            long addSize = fileSize.get(path) * Long.valueOf(progress) / 100;
                            logger.debug("Path {} 开始上传: {} and {}.", path, progress, addSize);

                            if (uploadedBytes.containsKey(consultationId)) {
                                uploadedBytes.put(consultationId, addSize + finishedBytes.get(consultationId));
                            } else {
                                uploadedBytes.put(consultationId, addSize);
                            }

                            Message progressMessage = new Message();
                            Bundle progressData = new Bundle();
                            progressData.putString("consultationId", consultationId);
                            progressMessage.setData(progressData);
                            progressHandler.sendMessage(progressMessage);
                        }
                    } else if (!lastProgress.containsKey(consultationId)) {
                        lastProgress.put(consultationId, progress);
                    }
                }
            }
        }, new Handler() {
            // Finish handler: takes the file off the pending list, marks its record finished and
            // adds its full size to finishedBytes, so that later progress reports start from the
            // new base.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.debug("Upload end.");

                Bundle data = msg.getData();
                if (data != null) {
                    removeFile(consultationId, seqNumber);
                    List<CaseAttachment> attachmentList = SessionManager.getInstance().getAttachmentDao().findBySeqNumber(consultationId, seqNumber);
                    if (attachmentList.size() > 0) {
                        CaseAttachment finishedAttachment = attachmentList.get(0);
                        finishedAttachment.setStatus("status_finished");
                        SessionManager.getInstance().getAttachmentDao().update(finishedAttachment);
                    }

                    Map<String, Long> fileSize = null;
                    if (fileSizes.containsKey(consultationId)) {
                        fileSize = fileSizes.get(consultationId);
                    }

                    if (fileSize != null && fileSize.containsKey(path)) {
                        long addSize = fileSize.get(path);

                        if (finishedBytes.containsKey(consultationId)) {
                            finishedBytes.put(consultationId, addSize + finishedBytes.get(consultationId));
                        } else {
                            finishedBytes.put(consultationId, addSize);
                        }
                    }
                }

                // The complete check runs even when the message carried no data.
                Message completeMessage = new Message();
                Bundle completeData = new Bundle();
                completeData.putString("consultationId", consultationId);
                completeMessage.setData(completeData);
                completeHandler.sendMessage(completeMessage);

                // Retries start over for the next file. resumeUpload clears the queue's running
                // flag and starts its next entry; without that call the queue stays blocked.
                retryCount = 0;
                queue.resumeUpload(consultationId);
            }
        }, new Handler() {
            // Error handler: msg.what is the failure status reported by the task.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.error("Upload error.Status is {}.", msg.what);

                // Retry up to three times before marking the file as failed
                if (retryCount < 3) {
                    retryCount++;
                    // The retry goes to the back of the queue, behind any files already waiting.
                    uploadFile(consultationId, path, seqNumber, uploadType, fileLabel);
                } else {
                    retryCount = 0;
                    // Only status 0 shows the toast, drops the file from pending and marks its
                    // record failed; other statuses leave the record and the pending entry as they
                    // are.
                    if (msg.what == 0) {
                        Toast.makeText(App.getInstance(), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u518d\u6b21\u5c1d\u8bd5", Toast.LENGTH_SHORT).show();

                        logger.debug("Local path is {}.", path);
                        removeFile(consultationId, seqNumber);
                        List<CaseAttachment> attachmentList = SessionManager.getInstance().getAttachmentDao().findBySeqNumber(consultationId, seqNumber);
                        if (attachmentList.size() > 0) {
                            CaseAttachment errorAttachment = attachmentList.get(0);
                            errorAttachment.setStatus("status_error");
                            SessionManager.getInstance().getAttachmentDao().update(errorAttachment);
                        }
                    }

                    // The complete check runs once the file is given up on, not after each retried
                    // failure.
                    Message completeMessage = new Message();
                    Bundle completeData = new Bundle();
                    completeData.putString("consultationId", consultationId);
                    completeMessage.setData(completeData);
                    completeHandler.sendMessage(completeMessage);
                }

                // Runs after both a retry and a final failure, so the queue is freed and moves on,
                // possibly to the retried file itself.
                queue.resumeUpload(consultationId);
            }
        }, params);
    }

    /**
     * Merges draft and error attachments into pendingFiles without duplicates (by
     * CaseAttachment.equals) and records each one's getFileSize() value as its size under its
     * URL. Returns true when the consultation has any pending file, including ones added earlier.
     */
    private boolean collectPendingFiles(Context context, String consultationId) {
        logger.debug("Add consultation options.ConsultationId is {}.", consultationId);

        ArrayList<CaseAttachment> paths = new ArrayList<>();
        String status;
        List<CaseAttachment> attachmentList = SessionManager.getInstance().getAttachmentDao().findByConsultationId(consultationId);
        for (CaseAttachment attachment : attachmentList) {
            status = attachment.getStatus();
            if (!"status_draft".equals(status) && !"status_error".equals(status)) {
                continue;
            }
            paths.add(attachment);
        }
        logger.debug("Path length is {}.", paths.size());

        if (pendingFiles == null) {
            pendingFiles = new HashMap<>();
        }

        ArrayList<CaseAttachment> pending;
        if (!pendingFiles.containsKey(consultationId)) {
            pending = new ArrayList<>();
        } else {
            pending = pendingFiles.get(consultationId);
        }

        Map<String, Long> fileSize;
        if (!fileSizes.containsKey(consultationId)) {
            fileSize = new HashMap<>();
        } else {
            fileSize = fileSizes.get(consultationId);
        }

        for (CaseAttachment attachment : paths) {
            if (!pending.contains(attachment)) {
                pending.add(attachment);

                long length = attachment.getFileSize();
                // Sizes are keyed by URL, the path that uploadFile later hands to its handlers to
                // look the size up.
                fileSize.put(attachment.getUrl(), length);
            }
        }
        // Stored back so that a newly made size map is kept.
        fileSizes.put(consultationId, fileSize);

        boolean result = false;
        if (pending.size() > 0) {
            result = true;
            pendingFiles.put(consultationId, pending);
        }

        return result;
    }

    /**
     * Queues the consultation's pending files. If its queue is idle, it sets totalBytes from all
     * attachments and sets finishedBytes and uploadedBytes from finished ones, then queues every
     * pending file. If the queue is busy, only the pending files not yet marked uploading are
     * added.
     */
    public void startUpload(Context context, String consultationId, String uploadType) {
        boolean needUpload = collectPendingFiles(context, consultationId);

        // With nothing pending, the complete check still runs, so the consultation can be reported
        // finished or failed from its stored statuses.
        if (!needUpload) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("consultationId", consultationId);
            message.setData(bundle);
            completeHandler.sendMessage(message);
        }

        boolean status = getQueue(consultationId).isUploading(consultationId);
        logger.debug("Start upload options.Status is {} and consultationId is {}..", status, consultationId);

        if (!status) {
            ArrayList<CaseAttachment> paths = pendingFiles.get(consultationId);
            // Nothing is pending and the queue is idle, so there is nothing to start.
            if (paths == null || paths.size() == 0) {
                return;
            }

            long addSize;
            long allSize = 0;
            // For attachments of 100, 200 and 300 bytes with the first one finished, totalBytes is
            // 600 and finishedBytes and uploadedBytes are 100, so the first percent computed is
            // 16.
            List<CaseAttachment> attachmentList = SessionManager.getInstance().getAttachmentDao().findByConsultationId(consultationId);
            for (CaseAttachment attachment : attachmentList) {
                addSize = attachment.getFileSize();
                allSize += addSize;
            }
            totalBytes.put(consultationId, allSize);

            long finishedCount = 0;
            attachmentList = SessionManager.getInstance().getAttachmentDao().findByStatus(consultationId, "status_finished");
            for (CaseAttachment attachment : attachmentList) {
                addSize = attachment.getFileSize();
                finishedCount += addSize;
            }
            finishedBytes.put(consultationId, finishedCount);
            uploadedBytes.put(consultationId, finishedCount);

            String fileLabel = null;
            // Each file is appended to the queue, which starts only the first; the others wait for
            // resumeUpload. The record is marked uploading after the file is queued.
            for (CaseAttachment attachment : paths) {
                fileLabel = attachment.getTypeName();
                uploadFile(consultationId, attachment.getUrl(), attachment.getPosition(), uploadType, fileLabel);

                attachmentList = SessionManager.getInstance().getAttachmentDao().findBySeqNumber(consultationId, attachment.getPosition());
                if (attachmentList.size() > 0) {
                    CaseAttachment uploadingAttachment = attachmentList.get(0);
                    uploadingAttachment.setStatus("status_uploading");
                    SessionManager.getInstance().getAttachmentDao().update(uploadingAttachment);
                }
            }
        } else if (needUpload) {
            // The queue is busy: the pending files it does not hold yet (draft or error) are queued
            // behind it. A draft was added after the total was taken, so its size joins it.
            for (CaseAttachment attachment : pendingFiles.get(consultationId)) {
                List<CaseAttachment> stored = SessionManager.getInstance().getAttachmentDao().findBySeqNumber(consultationId, attachment.getPosition());
                if (stored.size() > 0 && !"status_uploading".equals(stored.get(0).getStatus())) {
                    if ("status_draft".equals(stored.get(0).getStatus()) && totalBytes.containsKey(consultationId)) {
                        totalBytes.put(consultationId, totalBytes.get(consultationId) + attachment.getFileSize());
                    }
                    uploadFile(consultationId, attachment.getUrl(), attachment.getPosition(), uploadType, attachment.getTypeName());
                    stored.get(0).setStatus("status_uploading");
                    SessionManager.getInstance().getAttachmentDao().update(stored.get(0));
                }
            }
        }
    }

    /**
     * Drops the consultation's pending attachments whose position equals index, the seqNumber that
     * uploadFile was given.
     */
    public void removeFile(String consultationId, int index) {
        logger.debug("Remove index is {}.", index);

        ArrayList<CaseAttachment> filePaths = pendingFiles.get(consultationId);
        if (filePaths == null || filePaths.size() == 0) {
            return;
        }
        for (int i = 0; i < filePaths.size(); i++) {
            CaseAttachment attachment = filePaths.get(i);
            int currentPosition = attachment.getPosition();
            if (currentPosition == index) {
                filePaths.remove(attachment);
                pendingFiles.put(consultationId, filePaths);
            }
        }
    }

    /**
     * Cancels the running task of each queue; files waiting in a queue stay there. An exception is
     * logged and ends the loop over the remaining queues.
     */
    public void cancelAll() {
        try {
            logger.debug("Cancel all tasks.Size is {}.", queues.size());

            for (String consultationId : queues.keySet()) {
                UploadQueue queue = queues.get(consultationId);
                queue.cancelUpload(consultationId);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }
}
