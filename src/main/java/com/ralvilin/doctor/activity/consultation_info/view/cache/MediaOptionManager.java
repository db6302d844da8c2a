/*
 * Keeps, for the whole process, the files each consultation still has to upload, their last
 * reported progress and one UploadQueue per consultation id. Callers add files with addOptions and
 * then call startUpload; when that consultation's queue is idle, startUpload hands every pending
 * file to uploadImage. Each upload reports through three handlers. Progress is stored and pushed
 * to the MediasActivity held weakly from getInstance, and a success or a final failure drops the
 * file from the pending list. Both end and error post to allUploadEndHandler, which calls
 * startUpload again so the remaining files go out. One retry counter on the instance is shared by
 * all uploads.
 */
package com.ralvilin.doctor.activity.consultation_info.view.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralvilin.doctor.activity.add_consultation.upload.UploadQueue;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationFileCategory;
import com.ralvilin.doctor.activity.consultation_info.view.MediasActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide store of files waiting to be uploaded, kept per consultation, with their last
 * reported progress and one UploadQueue per consultation.
 */
public class MediaOptionManager {
    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static MediaOptionManager instance;
    /**
     * Held weakly so this long-lived manager does not keep a closed activity alive. Callbacks skip
     * the activity once it is gone and cast whatever remains to MediasActivity.
     */
    private static WeakReference<Context> activityContext;
    /**
     * Application context from the last getInstance call, used for toasts and broadcasts.
     */
    private static Context context;
    private static Logger logger = LoggerFactory.getLogger(MediaOptionManager.class);
    /**
     * Static and never pruned, so a consultation keeps its queue after all its files are done.
     */
    private static Map<String,UploadQueue> uploaders = new HashMap<>();
    public Handler placeholderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Pending files per consultation id. Each entry's name is the local file path that uploads,
     * removals and lookups compare against.
     */
    private Map<String, ArrayList<ConsultationFileCategory>> optionsByConsultation = new HashMap<>();
    /**
     * The key is the consultation id joined to the path, so consultation c12 and path /a.jpg give
     * c12/a.jpg. Values are the raw progress strings, which getProgress parses.
     */
    private Map<String,String> progressByKey = new HashMap<>();
    /**
     * Counts failed attempts across every file and consultation, not per file, and any success
     * resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Built on the looper of the thread that first creates the instance. After each end or error
     * it calls startUpload for that consultation, which does nothing while the queue reports it is
     * still uploading.
     */
    private Handler allUploadEndHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.debug("All upload end.");
            Bundle data = msg.getData();
            if (data != null) {
                startUpload(data.getString("consultationId"));
            }
        }
    };

    /**
     * Each call replaces both stored contexts, so callbacks reach whichever caller came last; a
     * null context clears both.
     */
    public static MediaOptionManager getInstance(Context context){
        if (instance == null){
            instance = new MediaOptionManager();
        }

        MediaOptionManager.activityContext = new WeakReference<>(context);
        MediaOptionManager.context = context == null ? null : context.getApplicationContext();
        return instance;
    }

    /**
     * The patient id is sent only when the owner type is not CONSULTATION, so CONSULTATION files
     * upload with three fields and others with four.
     */
    private void uploadImage(final String consultationId, final String path, final String fileLabel,
                             final String ownerType, final String patientId){
        logger.debug("Private upload: {} and {}.", consultationId, path);
        Map<String, String> params = new HashMap<>();
        params.put("type", "IMAGE");
        params.put("fileLabel", fileLabel);
        params.put("consultationId", consultationId);
        if(!"CONSULTATION".equals(ownerType))
            params.put("patientId", patientId);

        final UploadQueue uploader = getUploader(consultationId);
        uploader.addUpload(consultationId, path, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final Bundle data = msg.getData();
                if (data != null) {
                    try {
                        // Uses the same key format as progressByKey and removeOption, so the
                        // stored value can be found and cleared later.
                        String key = consultationId + path;
                        final String progressStr = data.getString("progress");
                        logger.debug("开始上传: {}.", progressStr);
                        // Stored before it is parsed, so a later getProgress reads the same value.
                        progressByKey.put(key, progressStr);

                        MediasActivity activity = (MediasActivity) activityContext.get();
                        if (activity != null)
                            activity.setLocalProgress(consultationId, path, Integer.parseInt(progressStr));
                    }catch(Exception ex){
                        logger.error("Exception", ex);
                    }
                }
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.debug("Upload end.");
                try {
                    final Bundle data = msg.getData();
                    if (data != null) {
                        // Removing the file first stops the startUpload triggered below from
                        // enqueuing it again.
                        removeOption(consultationId, path);
                        MediasActivity activity = (MediasActivity) activityContext.get();
                        if (activity != null)
                            activity.uploadSuccess(consultationId, path);

                        Intent intent = new Intent("add_options_success");
                        intent.putExtra("data",data);
                        // Sent through the application context with the end bundle under data, so
                        // it goes out even when the activity is gone.
                        context.sendBroadcast(intent);
                    }

                    Message message = new Message();
                    Bundle param = new Bundle();
                    param.putString("consultationId", consultationId);
                    message.setData(param);
                    // After each success, the end is reported, the shared retry count is reset and
                    // the queue is resumed, in that order.
                    allUploadEndHandler.sendMessage(message);
                    retryCount = 0;
                    uploader.resumeUpload(consultationId);
                }catch(Exception ex){
                    logger.error("Exception", ex);
                }
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.error("Upload error.Status is {}.", msg.what);
                try {
                    // Trace: the first three failures raise the count to 1, 2 and 3 and enqueue
                    // the same file again. From then on, a status of 0 drops the file and its
                    // picture, while any other status leaves it pending so a later startUpload
                    // tries it again.
                    if (retryCount >= 3) {
                        if (msg.what == 0)
                        {
                            Toast.makeText(context, "图片上传失败，请再次尝试", Toast.LENGTH_SHORT).show();
                            logger.debug("Local path is {}.", path);
                            removeOption(consultationId, path);
                            MediasActivity activity = (MediasActivity) activityContext.get();
                            if (activity != null)
                                activity.deletePicture(consultationId, path);
                        }
                    } else {
                        retryCount++;

                        MediasActivity activity = (MediasActivity) activityContext.get();
                        if (activity != null)
                            activity.uploadError(consultationId, path);

                        uploadImage(consultationId, path, fileLabel, ownerType, patientId);
                    }

                    // Both branches, retry or give up, post to allUploadEndHandler and resume the
                    // queue so the remaining files go on.
                    Message message = new Message();
                    Bundle param = new Bundle();
                    param.putString("consultationId", consultationId);
                    message.setData(param);
                    allUploadEndHandler.sendMessage(message);

                    uploader.resumeUpload(consultationId);
                }catch(Exception ex){
                    logger.error("Exception", ex);
                }
            }
        }, params);
    }

    /**
     * Looks up the consultation's queue, creating and storing one the first time.
     */
    private UploadQueue getUploader(String key){
        UploadQueue pictureUploader;
        if(uploaders.containsKey(key)){
            pictureUploader = uploaders.get(key);
        }else {
            pictureUploader = new UploadQueue();
            uploaders.put(key, pictureUploader);
        }
        return pictureUploader;
    }

    /**
     * Returns the singleton so calls can chain, and a null list changes nothing. An incoming file
     * is skipped when an entry with an equal non-null name is already pending. Files added earlier
     * in the same call count too, so passing a.jpg twice stores it once. Files with a null name
     * are always added.
     */
    public MediaOptionManager addOptions(String consultationId, ArrayList<ConsultationFileCategory> fileCategoryList){
        logger.debug("Add consultation options.");
        if(fileCategoryList == null)
            return instance;

        logger.debug("Path length is {}.", fileCategoryList.size());
        if(optionsByConsultation == null){
            optionsByConsultation = new HashMap<>();
        }

        ArrayList<ConsultationFileCategory> fileCategories;
        if(!optionsByConsultation.containsKey(consultationId)){
            fileCategories = new ArrayList<>();
        }else{
            fileCategories = optionsByConsultation.get(consultationId);
        }

        boolean isExisted;
        for (ConsultationFileCategory fileCategory : fileCategoryList) {
            isExisted = false;
            for (ConsultationFileCategory f : fileCategories) {
                if (f.getName() != null && fileCategory.getName() != null && f.getName().equals(fileCategory.getName())) {
                    isExisted = true;
                }
            }
            if (!isExisted) {
                fileCategories.add(fileCategory);
            }
        }

        optionsByConsultation.put(consultationId, fileCategories);
        return instance;
    }

    /**
     * Does nothing while the queue reports it is uploading. Otherwise it sets the end handler and
     * enqueues every pending file, which stays in the map until it succeeds or finally fails.
     */
    public void startUpload(String consultationId){
        final UploadQueue uploader = getUploader(consultationId);
        boolean isUploading = uploader.isUploading(consultationId);
        logger.debug("Start upload options.Status is {} and consultationId is {}.", isUploading, consultationId);
        if(!isUploading) {
            uploader.setUploadEndHandler(allUploadEndHandler);

            ArrayList<ConsultationFileCategory> fileCategories = optionsByConsultation.get(consultationId);
            if(fileCategories == null || (fileCategories != null && fileCategories.size() == 0))
                return;

            // MediasActivity stores the owner type in fileId and the patient id in fileUrl.
            for (ConsultationFileCategory fileCategory : fileCategories) {
                uploadImage(consultationId, fileCategory.getName(), fileCategory.getCategoryLabel(),
                        fileCategory.getFileId(), fileCategory.getFileUrl());
            }
        }
    }

    public void removeOption(String consultationId, String path){
        logger.debug("Remove path is {}.", path);
        try {
            ArrayList<ConsultationFileCategory> fileCategories = optionsByConsultation.get(consultationId);
            if (fileCategories == null || fileCategories.size() == 0) {
                return;
            }

            for (ConsultationFileCategory fileCategory : fileCategories) {
                if (fileCategory.getName().equals(path)) {
                    // The break right after the removal is required, since going on with the
                    // for-each after a change would throw ConcurrentModificationException. Only
                    // the first matching entry is removed.
                    fileCategories.remove(fileCategory);
                    this.optionsByConsultation.put(consultationId, fileCategories);
                    break;
                }
            }

            // The progress entry is cleared even when no pending entry matched.
            if(this.progressByKey.containsKey(consultationId + path)){
                this.progressByKey.remove(consultationId + path);
            }
        }
        catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Returns the stored list itself, so a caller's changes alter the pending files; returns null
     * when the consultation has none.
     */
    public ArrayList<ConsultationFileCategory> getOptions(String consultationId){
        logger.debug("Get paths by consultationInfo Id is {}.", consultationId);
        return optionsByConsultation.get(consultationId);
    }

    /**
     * True only when a pending entry's name equals the path; a missing or empty list gives false.
     */
    public boolean containsPath(String consultationId, String path){
        logger.debug("Exists path is {}.", path);
        ArrayList<ConsultationFileCategory> fileCategories = optionsByConsultation.get(consultationId);
        if(fileCategories == null || (fileCategories != null && fileCategories.size() == 0)){
            return false;
        }

        for(ConsultationFileCategory fileCategory : fileCategories){
            if(fileCategory.getName().equals(path)){
                return true;
            }
        }

        return false;
    }

    /**
     * Files with no reported progress read as 0.
     */
    public int getProgress(String consultationId, String path){
        return this.progressByKey.containsKey(consultationId + path) ?
                Integer.parseInt(this.progressByKey.get(consultationId + path)) : 0;
    }
}
