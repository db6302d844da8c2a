/*
 * Drives the main consultation screen of MlMainActivity. It syncs consultations from the server
 * into the local consultation DAO, rebuilds the visible list from that store, and handles update
 * checks, APK download and install, announcements and the index image. Network calls run on plain
 * worker threads and hand results back through Handlers bound to the thread that built the
 * presenter, where refreshData and the update dialog touch views. A BroadcastReceiver registered
 * in the constructor routes app-wide actions (exit, refresh, update, install, video-call events,
 * connectivity) to these methods, so unregisterActionReceiver must be called when the activity
 * goes away. Fields such as initiative, exiting, latestVersion and apkUrl carry state from one
 * step of these flows to the next.
 */
package com.ralvilin.doctor.activity.main.presenter;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomDownloader;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomPreloader;
import com.ralvilin.doctor.activity.login.bean.TitledTimeRange;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.main.view.DealWithCacheDialogActivity;
import com.ralvilin.doctor.activity.main.view.DealWithDialogActivity;
import com.ralvilin.doctor.activity.main.view.MlMainActivity;
import com.ralvilin.doctor.activity.main.view.update.UpdateDialogActivity;
import com.ralvilin.doctor.activity.me.MeActivity;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.wxapi.WXEntryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one MlMainActivity and calls back into its getters and setters for every view change, so
 * it can only be used while that activity is alive.
 */
@Deprecated
public class MlMainPresenter {

    private static Logger logger = LoggerFactory.getLogger(MlMainPresenter.class);

    private MlMainActivity activity;

    /**
     * Download address, set by checkUpdate only when the server sends a non-empty apkUrl;
     * downloadApk refuses to start while it is still empty.
     */
    private String apkUrl = "";

    /**
     * Passed as isUserOperation when refreshHandler redraws the list after a sync;
     * requestListManually sets it to the requested tab flag and reloadList clears it.
     */
    private boolean initiative = false;

    /**
     * Set to true when a consultation-success broadcast arrives, and back to false once a sync has
     * been redrawn or has failed.
     */
    private boolean loading = false;

    /**
     * Guards the exit broadcast so that a second ACTION_EXIT does not finish activities and open
     * the login screen again; reloadList and requestListManually reset it.
     */
    private boolean exiting = false;

    /**
     * Newest version code from the update response; it names the APK file
     * ml_home_release_<version>.apk used by the download and by the stale-file check in
     * updateHandler.
     */
    private int latestVersion = 0;

    private JSONObject consultationResponse;

    /**
     * Size of the in-progress group from the last refreshData, reported to EventTracker.
     */
    private int inProgressCount = 0;

    /**
     * Size of the non-in-progress group from the last refreshData, reported to EventTracker.
     */
    private int otherCount = 0;

    /**
     * Sum of newUnprocessedCount across both roles of one sync; refreshHandler shows it in a toast
     * and then resets it to zero.
     */
    private int newPatientCount;

    /**
     * The "user_info" preferences, read for APP_LOCAL_PATH, the stored path of the downloaded APK.
     */
    private SharedPreferences userPrefs;

    /**
     * Receives the message posted by parseConsultationData after a sync and redraws the list on
     * the handler's thread, because the sync itself runs on a worker thread. Any exception from
     * the redraw, toast, login report or screenshot is dropped.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // initiative decides whether loadConsultations follows the tab the user asked for
                // or picks the tab itself from the stored data.
                refreshData(activity.isInvited(), initiative);
                if (newPatientCount > 0) {
                    Toast.makeText(activity, activity.getString(R.string.tips_add_patient, newPatientCount), Toast.LENGTH_SHORT)
                            .show();
                    newPatientCount = 0;
                }
                loading = false;
                EventTracker.getInstance().reportLogin(activity);
                activity.captureScreenshot();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Receives the result of checkUpdate: what -1 means the installed version is current, and any
     * other message carries the bundle with IS_MUST, content, IS_TIPS and VERSION. It overrides
     * dispatchMessage, so this logic runs before any handleMessage.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            String localPath = userPrefs.getString("APP_LOCAL_PATH", "");
            logger.debug("App local path is {}.", localPath);
            if (msg.what == -1) {
                Toast.makeText(activity, "当前为最新版本", Toast.LENGTH_SHORT).show();
                // Up to date: any APK left in the apk directory is deleted.
                Utils2.clearDirectory(new File(Environment.getExternalStorageDirectory(), "/ml_home/apk/"));
            } else {
                // A stored path that does not name the file for latestVersion points at an older
                // APK, so the apk directory is emptied; with latestVersion 12, for example, only a
                // path containing ml_home_release_12.apk keeps the directory.
                if (!localPath.contains("ml_home_release_" + latestVersion + ".apk")) {
                    Utils2.clearDirectory(new File(Environment.getExternalStorageDirectory(), "/ml_home/apk/"));
                }
                Bundle bundle = msg.getData();
                // Registers the activity's download receiver before opening the dialog, whose
                // answer comes back through startActivityForResult with REQUEST_UPDATE.
                activity.registerDownloadReceiver();
                File f = new File(localPath);
                Intent in = new Intent(activity, UpdateDialogActivity.class);
                bundle.putBoolean("IS_MUST", bundle.getBoolean("IS_MUST"));
                bundle.putString("content", bundle.getString("content"));
                // IS_EXISTS tells the dialog whether the APK at the stored path is already on
                // disk.
                if (!f.exists()) {
                    bundle.putBoolean("IS_EXISTS", false);
                } else {
                    bundle.putBoolean("IS_EXISTS", true);
                }
                in.putExtra("data", bundle);
                activity.startActivityForResult(in, MlMainActivity.REQUEST_UPDATE);
            }

        }
    };

    /**
     * Posted by fetchIndexImage once the index data is stored, so the image load starts on the
     * handler's thread after the write has finished.
     */
    private Handler indexImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showIndexImage();
        }
    };

    /**
     * Dispatches each registered broadcast by comparing its action string; an action that matches
     * none of the branches has no effect.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            String action = intent.getAction();
            // Exit finishes this activity and every tracked activity, opens the login screen in a
            // new task and clears app data, at most once until exiting is reset.
            if (action.equals(BroadcastActions.ACTION_EXIT)) {
                logger.debug("Exit status is {}.", exiting);
                if (!exiting) {
                    exiting = true;
                    activity.finish();
                    ActivityManager.getInstance().finishAllActivities();
                    Intent it = new Intent(context, LoginActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(it);
                    Utils2.clearAppData(context);
                }
            } else if (action.equals(BroadcastActions.ACTION_CONSULTATION_SUCCESS)) {
                loading = true;
                Bundle ward = intent.getBundleExtra("data");
                // If the cache question has not been answered yet (IS_DEAL_WITH_CACHE false) and
                // the consultation type is not "words", the cache dialog opens; otherwise the
                // plain dialog opens. Both receive the same data bundle.
                boolean dealWithCache = SessionManager.getSharedPrefs(activity).getBoolean("IS_DEAL_WITH_CACHE", false);
                if (!dealWithCache && !"words".equals(ward.getString("type", ""))) {
                    Intent cacheIntent = new Intent(activity, DealWithCacheDialogActivity.class);
                    cacheIntent.putExtra("data", ward);
                    activity.startActivity(cacheIntent);
                } else {
                    Intent dealIntent = new Intent(activity, DealWithDialogActivity.class);
                    dealIntent.putExtra("data", intent.getBundleExtra("data"));
                    activity.startActivity(dealIntent);
                }
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_DATA)) {
                // A plain reload lets loadConsultations pick the tab from the synced data.
                reloadList();
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA)) {
                // Redraws from the local store only, with no server request, treating it as a user
                // choice of the current tab.
                refreshData(activity.isInvited(), true);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_DATA_INITIATIVE)) {
                // In invited mode the sync is marked as user-driven so the invited tab is kept;
                // otherwise a plain reload lets the tab be chosen from the data.
                if (activity.isInvited()) {
                    requestListManually(true);
                } else {
                    reloadList();
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // DICOM download and preload run only on Wi-Fi and are stopped on any other
                // connectivity change.
                if (Utils2.isWifiConnected(activity)) {
                    DicomDownloader.getInstance(activity).startLoad();
                    DicomPreloader.getInstance(activity).startPreload();
                } else {
                    DicomDownloader.getInstance(activity).stopLoad();
                    DicomPreloader.getInstance(activity).stopPreload();
                }
            } else if (action.equals(BroadcastActions.ACTION_UPDATE_APP)) {
                downloadApk();
            } else if (action.equals(BroadcastActions.ACTION_INSTALL_APP)) {
                installApk();
            } else if (action.equals(BroadcastActions.ACTION_CHECK_VERSION)) {
                try {
                    // A version check started by broadcast passes isTips true and reports errors
                    // to the activity's handler; any exception from starting it is dropped.
                    checkUpdate(activity.updateHandler, true);
                } catch (Exception e) {
                }
            } else if (action.equals(BroadcastActions.ACTION_INTO_CONVERSATION)) {
                intent.getBundleExtra("data");

            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_ANNOUNCEMENT)) {
                loadAnnouncement();
            } else if (action.equals(BroadcastActions.ACTION_VIDEO_CALL_REPORT)) {
                Bundle data = intent.getBundleExtra("data");
                // event and conversationId fall back to empty strings when they are missing from
                // the bundle.
                reportVideoCall(data.getString("event", ""), data.getString("conversationId", ""));
            } else if (action.equals(BroadcastActions.ACTION_VIDEO_CALL)) {
                EventTracker.getInstance().trackEvent(activity, "会话-发起视频聊天");
            }
        }
    };


    /**
     * Registers the action receiver with the activity for every action handled above, so each
     * presenter must be paired with one unregisterActionReceiver call. It also loads the user_info
     * preferences and makes the app's root directory.
     */
    public MlMainPresenter(MlMainActivity activity) {
        logger.debug("Initial.");
        this.activity = activity;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BroadcastActions.ACTION_EXIT);
        filter.addAction(BroadcastActions.ACTION_CONSULTATION_SUCCESS);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
        filter.addAction(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_DATA_INITIATIVE);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_ANNOUNCEMENT);
        filter.addAction(BroadcastActions.ACTION_UPDATE_APP);
        filter.addAction(BroadcastActions.ACTION_INSTALL_APP);
        filter.addAction(BroadcastActions.ACTION_CHECK_VERSION);
        filter.addAction(BroadcastActions.ACTION_INTO_CONVERSATION);
        filter.addAction(BroadcastActions.ACTION_VIDEO_CALL_REPORT);
        filter.addAction(BroadcastActions.ACTION_VIDEO_CALL);
        this.activity.registerReceiver(actionReceiver, filter);

        userPrefs = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Utils2.createRootDir();
    }

    /**
     * Queues a download through the system DownloadManager into a directory under external storage
     * and returns its id, or -1 when that directory neither exists nor can be created. For
     * example, destinationLocal "/ml_home/apk/" with fileName "ml_home_release_12.apk" saves to
     * <external storage>/ml_home/apk/ml_home_release_12.apk. Both Wi-Fi and mobile networks are
     * allowed.
     */
    private long enqueueDownload(Context context, String url, String destinationLocal, String fileName
            , String title) {
        /**
         * create dir on destination
         */
        File destination = new File(Environment.getExternalStorageDirectory(), destinationLocal);
        if ((destination.exists() && destination.isDirectory()) || destination.mkdirs()) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationUri(Uri.fromFile(new File(destination, fileName)));
            request.setTitle(title);
            request.setDescription("正在下载" + title);
            //Show the notification while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            long id = downloadManager.enqueue(request);
            Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
            return id;
        }
        return -1L;
    }

    /**
     * Returns a new list grouped by status and keeps the input order inside each group. The role
     * of the first entry decides the group order for the whole list, and an empty input gives an
     * empty list.
     */
    private List<Ward> sortConsultations(List<Ward> consultations) {
        List<Ward> temps = new ArrayList<>();
        if (consultations.size() > 0) {
            String tag = consultations.get(0).getRole();
            // Invited order is UNANSWERED, then ANSWERED, then every other status.
            if ("INVITED".equals(tag)) {
                List<Ward> item1 = new ArrayList<>();
                List<Ward> item2 = new ArrayList<>();
                List<Ward> item3 = new ArrayList<>();
                for (Ward ward : consultations) {
                    if ("UNANSWERED".equals(ward.getStatus())) {
                        item1.add(ward);
                    } else if ("ANSWERED".equals(ward.getStatus())) {
                        item2.add(ward);
                    } else {
                        item3.add(ward);
                    }
                }
                temps.addAll(item1);
                temps.addAll(item2);
                temps.addAll(item3);
            } else {
                // Applied order is ANSWERED or FINISHED, FORWARD, REJECTED, UNANSWERD_AND_EXPIRED,
                // UNANSWERED, then anything else; for example, statuses [UNANSWERED, FINISHED,
                // FORWARD] come out as [FINISHED, FORWARD, UNANSWERED].
                List<Ward> item1 = new ArrayList<>();
                List<Ward> item2 = new ArrayList<>();
                List<Ward> item3 = new ArrayList<>();
                List<Ward> item4 = new ArrayList<>();
                List<Ward> item5 = new ArrayList<>();
                List<Ward> item6 = new ArrayList<>();
                for (Ward ward : consultations) {
                    if ("ANSWERED".equals(ward.getStatus()) || "FINISHED".equals(ward.getStatus())) {
                        item1.add(ward);
                    } else if ("FORWARD".equals(ward.getStatus())) {
                        item2.add(ward);
                    } else if ("REJECTED".equals(ward.getStatus())) {
                        item3.add(ward);
                    } else if ("UNANSWERD_AND_EXPIRED".equals(ward.getStatus())) {
                        item4.add(ward);
                    } else if ("UNANSWERED".equals(ward.getStatus())) {
                        item5.add(ward);
                    } else {
                        item6.add(ward);
                    }
                }
                temps.addAll(item1);
                temps.addAll(item2);
                temps.addAll(item3);
                temps.addAll(item4);
                temps.addAll(item5);
                temps.addAll(item6);
            }
        }
        return temps;
    }

    /**
     * Records the video-call event with EventTracker at once ("START" maps to one event and any
     * other value to the other), then posts event and conversationId to the server on a new thread
     * and only logs the returned code.
     */
    private void reportVideoCall(final String event, final String conversationId) {
        logger.debug("Report video call.Event is {} and conversation id is {}.", event, conversationId);
        if ("START".equals(event)) {
            EventTracker.getInstance().trackEvent(activity, "接听视频聊天");
        } else {
            EventTracker.getInstance().trackEvent(activity, "挂断视频聊天");
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("conversationId", conversationId);
                params.put("event", event);

                JSONObject responses = HttpRequester.requestJson(activity, "post",
                        "https://api.medapp.example/app/stat/video-call", params,
                        activity.updateHandler);
                if (responses != null) {
                    try {
                        int code = responses.getInt("code");
                        logger.debug("Report video call code is {}.", code);
                    } catch (JSONException e) {
                        logger.error("JSONException", e);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Applies one role's part of a sync to the local store. It deletes each id in
     * deletedConsultations, then inserts or updates each entry of updatedConsultations as a Ward
     * tagged with role, and adds newUnprocessedCount to newPatientCount. A null jsonData changes
     * nothing.
     */
    private void parseConsultations(String role, JSONObject jsonData) throws JSONException {
        if (jsonData != null) {
            newPatientCount += jsonData.optInt("newUnprocessedCount");
            JSONArray deletedIds = jsonData.optJSONArray("deletedConsultations");
            JSONArray wards = jsonData.optJSONArray("updatedConsultations");
            if (null != deletedIds) {
                for (int index = 0; index < deletedIds.length(); index++) {
                    String id = deletedIds.getString(index);
                    SessionManager.getDataManager().getConsultationDao().deleteById(id);
                }
            }
            if (null != wards) {
                for (int index = 0; index < wards.length(); index++) {
                    JSONObject item = wards.getJSONObject(index);
                    JSONObject patient = item.optJSONObject("patient");
                    JSONObject hospital = item.optJSONObject("hospital");
                    JSONObject appliedDoctor = item.optJSONObject("appliedDoctor");
                    JSONObject invitedDoctor = item.optJSONObject("invitedDoctor");
                    // The hospital id and name of each doctor come from a hospital object nested
                    // inside that doctor's object.
                    JSONObject appliedHospital = appliedDoctor.optJSONObject("hospital");
                    JSONObject invitedHospital = invitedDoctor.optJSONObject("hospital");

                    JSONArray titles = item.optJSONArray("itemTitleList");
                    Ward ward = new Ward();
                    // The first entry of itemTitleList becomes the item title, and the whole array
                    // is kept as JSON text. readState starts at 1 for UNANSWERED consultations and
                    // at 0 otherwise.
                    ward.setConsultationId(item.optString("id"))
                            .setCreationTime(String.valueOf(item.optLong("creationTime")))
                            .setUpdateTime(String.valueOf(item.optLong("updateTime")))
                            .setPurpose(item.optString("purpose"))
                            .setUnprocessed("UNANSWERED".equals(item.optString("status")))
                            .setCanCallPatient(item.optBoolean("canCallPatient"))
                            .setCanCallDoctor(item.optBoolean("canCallDoctor"))
                            .setItemTitle(titles.getString(0))
                            .setItemTitleList(titles.toString())
                            .setPatientId(patient.optString("id"))
                            .setPatientName(patient.optString("name"))
                            .setPatientAge(patient.optString("age"))
                            .setPatientSex(patient.optString("gender"))
                            .setPatientPhone(patient.optString("phone"))
                            .setAppliedDoctorId(appliedDoctor.optString("id"))
                            .setAppliedDoctorName(appliedDoctor.optString("name"))
                            .setAppliedDoctorIcon(appliedDoctor.optString("icon"))
                            .setAppliedDoctorTitle(appliedDoctor.optString("title"))
                            .setAppliedHospitalId(appliedHospital.optString("id"))
                            .setAppliedHospitalName(appliedHospital.optString("name"))
                            .setInvitedDoctorId(invitedDoctor.optString("id"))
                            .setInvitedDoctorName(invitedDoctor.optString("name"))
                            .setInvitedDoctorIcon(invitedDoctor.optString("icon"))
                            .setInvitedDoctorTitle(invitedDoctor.optString("title"))
                            .setInvitedHospitalId(invitedHospital.optString("id"))
                            .setInvitedHospitalName(invitedHospital.optString("name"))
                            .setConversationId(item.optString("conversationId"))
                            .setRead(item.optBoolean("read"))
                            .setDraft(item.optString("draft"))
                            .setInProgress(item.optBoolean("inProgress"))
                            .setStatus(item.optString("status"))
                            .setReadState(ward.isUnprocessed() ? 1 : 0)
                            .setHospitalId(hospital.optString("id"))
                            .setHospitalName(hospital.optString("name"))
                            .setRole(role)
                            .setDraftUpdateTime(item.optLong("draftUpdateTime"))
                            .setHasInfo(true);
                    // The lookup is by server consultation id; the row id copied from a match
                    // makes update write to that same row.
                    List<Ward> temps = SessionManager.getDataManager().getConsultationDao().findById(ward.getConsultationId());
                    if (temps.size() > 0) {
                        // Keep the locally stored state of an already known consultation
                        ward.setId(temps.get(0).getId())
                                .setReadState(temps.get(0).getReadState());
                        SessionManager.getDataManager().getConsultationDao().update(ward);
                        // Both branches register the consultation's folder /ml_home//<id>/ with
                        // DicomDownloader, passing false.
                        DicomDownloader.getInstance(activity).saveRecord(ward.getConsultationId(), "/ml_home/" + "/" +
                                ward.getConsultationId() + "/", false);
                    } else {
                        SessionManager.getDataManager().getConsultationDao().insert(ward);
                        DicomDownloader.getInstance(activity).saveRecord(ward.getConsultationId(), "/ml_home/" + "/" +
                                ward.getConsultationId() + "/", false);
                    }
                }
            }
        }
    }

    /**
     * Parses invited and then applied consultations, marks the session logged in, queues the list
     * redraw and a message 0 to the activity handler, then saves the server updateTime, which the
     * next list request sends back. Because the redraw is only queued, it runs after this method
     * returns.
     */
    private void parseConsultationData(JSONObject resultBody) throws JSONException {
        logger.debug("Parse consultation.");
        parseConsultations("INVITED", resultBody.optJSONObject("invitedConsultations"));
        parseConsultations("APPLIED", resultBody.optJSONObject("appliedConsultations"));

        SessionManager.loggedIn = true;
        refreshHandler.sendEmptyMessage(0);
        activity.updateHandler.sendEmptyMessage(0);
        saveUpdateTime(resultBody.optLong("updateTime"));
    }

    /**
     * Picks which role's stored consultations to show and sets the tab and header to match. For a
     * user action it shows INVITED when that was asked for and is not empty, and otherwise shows
     * APPLIED.
     */
    private List<Ward> loadConsultations(boolean isInvited, boolean isUserOperation) {
        List<Ward> temps = null;
        if (isUserOperation) {
            if (isInvited) {
                switchTab(true);
                activity.getSwitchingText().setText("邀请我的协诊");
                temps = SessionManager.getDataManager().getConsultationDao().findByRole("INVITED");
            }
            if (temps == null || temps.size() == 0) {
                switchTab(false);
                activity.getSwitchingText().setText("我申请的协诊");
                temps = SessionManager.getDataManager().getConsultationDao().findByRole("APPLIED");
            }
        } else {
            // Without a user action, the role that has in-progress items wins, with invited
            // checked first. For example, no in-progress invited rows and two in-progress applied
            // rows give the APPLIED list on the applied tab. When neither role has any, the role
            // of findAll's first row decides.
            List<Ward> wards = SessionManager.getDataManager().getConsultationDao().findByRoleAndProgress("INVITED", true);
            temps = SessionManager.getDataManager().getConsultationDao().findByRole("INVITED");
            if (wards.size() == 0) {
                wards = SessionManager.getDataManager().getConsultationDao().findByRoleAndProgress("APPLIED", true);
                temps = SessionManager.getDataManager().getConsultationDao().findByRole("APPLIED");
                if (wards.size() == 0) {
                    wards = SessionManager.getDataManager().getConsultationDao().findAll();
                    if (wards.size() != 0) {
                        if ("INVITED".equals(wards.get(0).getRole())) {
                            switchTab(true);
                            activity.getSwitchingText().setText("邀请我的协诊");
                            temps = SessionManager.getDataManager().getConsultationDao().findByRole("INVITED");
                        } else {
                            switchTab(false);
                            activity.getSwitchingText().setText("我申请的协诊");
                            temps = SessionManager.getDataManager().getConsultationDao().findByRole("APPLIED");
                        }
                    }
                } else {
                    activity.getSwitchingText().setText("我申请的协诊");
                    switchTab(false);
                }
            } else {
                activity.getSwitchingText().setText("邀请我的协诊");
                switchTab(true);

            }
        }
        return temps;
    }

    /**
     * Starts a worker-thread sync that sends the saved updateTime and the activity's force-refresh
     * flag. Code 0 leads to parseConsultationData; any other code sends 2007 and a JSON error
     * sends 1002 to the activity handler, both clearing loading. A null response sends nothing
     * from here.
     */
    private void requestConsultationList() {
        activity.getSwitchingText().setText("连接中...");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("updateTime", String.valueOf(getLocalUpdateTime()));
                params.put("forceUpdate", String.valueOf(activity.isForceRefresh()));
                JSONObject consultationResponse = HttpRequester.requestJson(activity, "get",
                        "https://api.medapp.example/app/consultation/list", params,
                        activity.updateHandler);
                if (consultationResponse != null) {
                    try {
                        int resultCode = consultationResponse.getInt("code");
                        logger.debug("Get data result code is {}.", resultCode);
                        if (resultCode == 0) {
                            parseConsultationData(consultationResponse.getJSONObject("data"));
                        } else {
                            loading = false;
                            activity.updateHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException e) {
                        loading = false;
                        activity.updateHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * The activity gets null only when both roles have stored consultations, and "ELSE" when at
     * least one role is empty.
     */
    private void updateMenuState() {
        List<Ward> invited = SessionManager.getDataManager().getConsultationDao().findByRole("INVITED");
        List<Ward> applied = SessionManager.getDataManager().getConsultationDao().findByRole("APPLIED");
        if (invited.size() > 0 && applied.size() > 0) {
            activity.updateSwitchingState(null);
        } else {
            activity.updateSwitchingState("ELSE");
        }
    }

    /**
     * The key is the user id with "update_time" appended, so each user keeps a separate sync time;
     * 0 is returned when none has been saved.
     */
    private long getLocalUpdateTime() {
        logger.debug("Get update time;");
        SharedPreferences sp = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        long time = sp.getLong(SessionManager.userId + "update_time", 0);
        logger.debug("It is {}.", time);
        return time;
    }

    /**
     * Starts the APK download for latestVersion to /ml_home/apk/ml_home_release_<version>.apk,
     * with the notification title picked by the app tag. APP_LOCAL_PATH is removed first, so the
     * stored path no longer points at an earlier file. The download id goes into
     * SessionManager.lastUpdateTime, and -1 shows a failure toast.
     */
    private void downloadApk() {
        String patch = "/ml_home/apk/";
        String name = "ml_home_release_" + latestVersion + ".apk";
        logger.debug("Begin download.Path is {}.", apkUrl);
        if (apkUrl.length() == 0) {
            Toast.makeText(activity, "下载地址有误", Toast.LENGTH_SHORT).show();
        } else {
            if (userPrefs != null) {
                userPrefs.edit().remove("APP_LOCAL_PATH").apply();
            }
            String title = "";
            switch (SessionManager.getAppTag()) {
                case "ucom":
                    title = activity.getString(R.string.app_name_ucom);
                    break;
                case "xxy":
                    title = activity.getString(R.string.app_name_xxy);
                    break;
                default:
                    title = activity.getString(R.string.app_name);
                    break;
            }
            SessionManager.lastUpdateTime = enqueueDownload(activity, apkUrl, patch, name, title);
            logger.debug("Download id is {}.", SessionManager.lastUpdateTime);
            if (SessionManager.lastUpdateTime == -1L) {
                Toast.makeText(activity, "下载失败了，宝宝很伤心", Toast.LENGTH_SHORT).show();
            } else {
                SessionManager.doctorVerified = true;
            }
        }
    }

    /**
     * Installs the APK at the stored APP_LOCAL_PATH through an ACTION_VIEW intent that carries a
     * shared file Uri and grants read permission; when no file is there, it starts a download
     * instead.
     */
    private void installApk() {
        logger.debug("Install application.");
        String localPath = userPrefs.getString("APP_LOCAL_PATH", "");
        File f = new File(localPath);
        if (f.exists()) {
            Toast.makeText(activity, "版本已下载，请进行升级", Toast.LENGTH_SHORT).show();
            Intent install = new Intent();
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setAction(Intent.ACTION_VIEW);
            install.setDataAndType(Utils2.sharedFileUri(activity, f), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } else {
            downloadApk();
        }
    }

    /**
     * Reads the stored index record and uses its title as the image URL. Glide only downloads the
     * file into its cache, and the result is just logged. Any exception while starting the load is
     * dropped.
     */
    private void showIndexImage() {
        TitledTimeRange item = IndexImageStore.getInstance().readIndexData(activity);
        if (item != null) {
            logger.debug("Load index image.Url is {}.", item.getTitle());
            try {
                Glide.with(activity).load(item.getTitle())
                        .downloadOnly(new com.bumptech.glide.request.target.SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(File resource,
                                          com.bumptech.glide.request.animation.GlideAnimation<? super File> glideAnimation) {
                                logger.debug("Load index image" +
                                        " success.File folder " +
                                        "path is {}.", resource.getParent());
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                logger.error("Load index image" +

                                        " error.", e);
                            }
                        });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sync for a background refresh: it clears initiative so the redraw lets loadConsultations
     * choose the tab, and it re-arms the exit guard.
     */
    public void reloadList() {
        logger.debug("Get list data.");
        initiative = false;
        exiting = false;
        requestConsultationList();
    }

    /**
     * Writes the sync time under the same per-user key that getLocalUpdateTime reads; apply writes
     * to disk asynchronously.
     */
    public void saveUpdateTime(long time) {
        logger.debug("Save update time;It is {}.", time);
        SharedPreferences sp = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(SessionManager.userId + "update_time", time);
        editor.apply();
    }

    /**
     * Fetches update info on a worker thread when a network is connected, and otherwise shows a
     * toast. The handler argument gets only error codes (2007 for a non-zero code, 1002 for bad
     * JSON) and is passed to HttpRequester. A successful answer always goes to this class's
     * updateHandler, with isTips passed through in the bundle.
     */
    public void checkUpdate(final Handler handler, final boolean isTips) {
        logger.debug("Check update.");
        if (!Utils2.isNetworkConnected(activity)) {
            Toast.makeText(activity, activity.getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
        } else {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    JSONObject response = HttpRequester.requestJson(activity, "get",
                            "https://api.medapp.example/app/update", params, handler);
                    if (response != null) {
                        try {
                            int resultCode = response.getInt("code");
                            logger.debug("Get version information code is {}.", resultCode);
                            switch (resultCode) {
                                case 0:
                                    JSONObject resBody = response.getJSONObject("data");
                                    JSONObject updateInfo = resBody.getJSONObject("updateInfo");
                                    String newestVersion = updateInfo.getString("versionState");
                                    latestVersion = updateInfo.getInt("latestVersion");
                                    String apkPath = updateInfo.optString("apkUrl");
                                    if (apkPath != null && apkPath.length() > 0) {
                                        apkUrl = apkPath;
                                    }
                                    String content = updateInfo.getString("releaseNote");
                                    Bundle bundle = new Bundle();
                                    // An update is forced only when the server marks the state
                                    // INCOMPATIBLE and the installed code is lower; for example,
                                    // installed 10 with latest 12 gives IS_MUST true, while
                                    // installed 12 gives false.
                                    boolean isMust = "INCOMPATIBLE".equals(newestVersion) &&
                                            Utils2.getVersionCode(activity) < latestVersion;
                                    bundle.putBoolean("IS_MUST", isMust);
                                    bundle.putString("content", content);
                                    bundle.putBoolean("IS_TIPS", isTips);
                                    bundle.putInt("VERSION", latestVersion);
                                    Message msg = new Message();
                                    msg.setData(bundle);

                                    // Only a strictly higher latest version opens the dialog; an
                                    // equal or lower one sends -1, which reports the app as
                                    // current and empties the apk directory.
                                    if (latestVersion > Utils2.getVersionCode(activity)) {
                                        updateHandler.sendMessage(msg);
                                    } else {
                                        updateHandler.sendEmptyMessage(-1);
                                    }
                                    break;
                                default:
                                    if (handler != null) {
                                        handler.sendEmptyMessage(2007);
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            if (handler != null) {
                                handler.sendEmptyMessage(1002);
                            }
                        }
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Routes clicks from the main screen's views by their id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBtnMe:
                logger.debug("On click me.");
                UmengTracker.getInstance().onEvent(activity, "click_setting");
                EventTracker.getInstance().trackEvent(activity, "主页-设置");
                activity.startActivity(new Intent(activity, MeActivity.class));
                break;
            case R.id.imgBtnSwitching:
            // Opening the menu clears the closing flag so that a later closeMenu can animate it
            // out.
            case R.id.txtSwitching:
                logger.debug("On click open menu.");
                activity.getMenuLayout().setVisibility(View.VISIBLE);
                Animation in = AnimationUtils.loadAnimation(activity, R.anim.menu_in);
                activity.setMenuClosing(false);
                activity.getMenuLayout().startAnimation(in);
                break;
            case R.id.rlAnnouncement:
                // On an announcement tap, the link value picks the target: the consultation detail
                // for the announcement's consultation id, or WXEntryActivity. Any other link is
                // only logged.
                if (activity.getCurrentAnnouncement() != null) {
                    String type = activity.getCurrentAnnouncement().getLink();
                    logger.debug("Jump link is {}.", type);
                    if (type != null && type.length() != 0) {
                        if (AnnouncementCache.consultationDetailType.equals(type)) {
                            logger.debug("Jump to consultation detail.Id is {}.", activity.getCurrentAnnouncement().getConsultationId());
                            Bundle bundle = new Bundle();
                            bundle.putString("id", activity.getCurrentAnnouncement().getConsultationId());
                            Intent in1 = new Intent(activity, ConsultationInfoActivity.class);
                            in1.putExtra("data", bundle);
                            activity.startActivity(in1);
                        } else if (AnnouncementCache.wechatType.equals(type)) {
                            activity.startActivity(new Intent(activity, WXEntryActivity.class));
                        } else {
                            logger.debug("Other operation.");
                        }
                    }
                }

                break;
            case R.id.llClose:
            case R.id.imgClose:
                logger.debug("Close announcement.");
                // Marks the cached announcement as closed and tells the activity to redraw
                // announcements. The redraw is asked for even when the id is not in the cache, and
                // JSON errors are dropped.
                if (activity.getCurrentAnnouncement() != null) {
                    try {
                        JSONObject object = AnnouncementCache.getInstance()
                                .findById(String.valueOf(activity.getCurrentAnnouncement().getId()));
                        if (object != null) {
                            object.put("closed", true);
                            AnnouncementCache.getInstance().updateAnnouncement(object);
                        }
                        activity.announcementHandler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                    }
                }
                break;
            case R.id.llInvited:
                logger.debug("On click all consultation..");
                UmengTracker.getInstance().onEvent(activity, "click_switch_all");
                EventTracker.getInstance().trackEvent(activity, "邀请我的");
                // A tab tap switches the tab, redraws from the local store as a user action, and
                // scrolls the list back to the top.
                switchTab(true);
                refreshData(true, true);
                if (activity.getConsultationListView() != null) {
                    activity.getConsultationListView().getRefreshableView().setSelection(0);
                }
                break;
            case R.id.llApplied:
                logger.debug("On click unprocessed consultation.");
                UmengTracker.getInstance().onEvent(activity, "click_switch_progress");
                switchTab(false);
                refreshData(false, true);
                if (activity.getConsultationListView() != null) {
                    activity.getConsultationListView().getRefreshableView().setSelection(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sync started by the user. The flag becomes initiative, so when it is true the redraw after
     * the sync keeps the invited tab.
     */
    public void requestListManually(boolean isInvited) {
        logger.debug("Initiative get list data.");
        initiative = isInvited;
        exiting = false;
        requestConsultationList();
    }

    /**
     * Rebuilds the list with in-progress consultations first, ordered by sortConsultations,
     * followed by the rest. Each group is indexed from 0, and when both groups are present the
     * first ward of each is marked changed. For example, 2 in-progress and 3 others give indexes
     * 0,1,0,1,2, with changed set on the first and third. Any exception is logged and leaves the
     * list as far as it got.
     */
    public void refreshData(boolean isInvited, boolean isUserOperation) {
        logger.debug("Refresh data.");
        inProgressCount = 0;
        otherCount = 0;
        try {
            activity.clearConsultations();
            List<Ward> temps = new ArrayList<>();
            List<Ward> item1 = new ArrayList<>();
            List<Ward> item2 = new ArrayList<>();
            List<Ward> wards = loadConsultations(isInvited, isUserOperation);
            for (Ward ward : wards) {
                if (ward.isInProgress()) {
                    item1.add(ward);
                } else {
                    item2.add(ward);
                }
            }
            if (item1.size() > 0) {
                List<Ward> tempItems = sortConsultations(item1);
                if (item2.size() > 0) {
                    tempItems.get(0).setChanged(true);
                }
                int index = 0;
                for (Ward ward : tempItems) {
                    ward.setIndex(index++);
                }
                temps.addAll(tempItems);
                inProgressCount = item1.size();
            }
            if (item2.size() > 0) {
                // The non-in-progress group is shown in reverse of the order the DAO returned.
                Collections.reverse(item2);
                if (item1.size() > 0) {
                    item2.get(0).setChanged(true);
                }
                int index = 0;
                for (Ward ward : item2) {
                    ward.setIndex(index++);
                }
                temps.addAll(item2);
                otherCount = item2.size();
            }
            // Reports the group sizes to EventTracker under the invited or applied event name; a
            // JSON error skips the report.
            String type = isInvited ? "邀请我的" : "我申请的";
            JSONObject data = new JSONObject();
            try {
                data.put("进行中的长度", inProgressCount);
                data.put("其它的长度", otherCount);
                EventTracker.getInstance().trackEventWithParams(activity, type, data);
            } catch (JSONException e) {
            }

            int count = 0;
            for (Ward ward : temps) {
                activity.addConsultation(ward);
                if (ward.getConsultationId().equals(activity.getConsultationId())) {

                }
                count++;
            }
            // With no consultations, the empty-state layout and text are shown and the footer is
            // hidden; otherwise it is the other way round.
            if (count == 0) {
                activity.getSwitchingText().setText("协诊");
                activity.getNotHaveLayout().setVisibility(View.VISIBLE);
                activity.getNotHaveText().setVisibility(View.VISIBLE);
                activity.getFooterLayout().setVisibility(View.GONE);
            } else {
                activity.getNotHaveLayout().setVisibility(View.GONE);
                activity.getNotHaveText().setVisibility(View.GONE);
                activity.getFooterLayout().setVisibility(View.VISIBLE);
            }
            updateMenuState();
            activity.refreshList();
        } catch (Exception e) {
            logger.error("Exception.", e);
        }
    }

    /**
     * Pairs with the registration in the constructor; the platform throws IllegalArgumentException
     * if the receiver is not registered at that point, such as on a second call.
     */
    public void unregisterActionReceiver() {
        activity.unregisterReceiver(actionReceiver);
    }

    /**
     * Gives the chosen tab the active colours and disables its layout so it cannot be tapped
     * again, and enables the other one. It also sets invited mode on the activity, updates the
     * header, then closes the menu.
     */
    public void switchTab(boolean isInvited) {
        if (isInvited) {
            activity.setInvitedMode(true);
            activity.getAllText().setTextColor(0xFF515459);
            activity.getUnprocessedText().setTextColor(Color.WHITE);
            activity.getInvitedLayout().setEnabled(false);
            activity.getAppliedLayout().setEnabled(true);
            activity.getSwitchingText().setText("邀请我的协诊");
        } else {
            activity.setInvitedMode(false);
            activity.getAllText().setTextColor(Color.WHITE);
            activity.getUnprocessedText().setTextColor(0xFF515459);
            activity.getInvitedLayout().setEnabled(true);
            activity.getAppliedLayout().setEnabled(false);
            activity.getSwitchingText().setText("我申请的协诊");
        }
        closeMenu();
    }

    /**
     * Animates the menu out only when it is visible and not already closing. The closing flag set
     * right after the animation starts blocks a second start, and the end callback hides the
     * layout and clears the flag.
     */
    public void closeMenu() {
        logger.debug("Close menu.");
        if (activity.getMenuLayout().getVisibility() == View.VISIBLE && !activity.isMenuClosing()) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.menu_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    activity.getMenuLayout().setVisibility(View.GONE);
                    activity.setMenuClosing(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            activity.getMenuLayout().startAnimation(animation);
            activity.setMenuClosing(true);
        }
    }

    /**
     * Fetches announcements on a worker thread only when SessionManager.checkStatus is PASS_CHECK.
     * On code 0 the list is saved to AnnouncementCache and the activity's announcement handler is
     * told to redraw.
     */
    public void loadAnnouncement() {
        if ("PASS_CHECK".equals(SessionManager.checkStatus)) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    JSONObject object = HttpRequester.requestJson(activity,
                            "get", "https://api.medapp.example/app/announcement", params, activity.updateHandler);
                    if (object != null) {
                        try {
                            int code = object.getInt("code");
                            logger.debug("Get announcement code is {}.", code);
                            if (code == 0) {
                                AnnouncementCache.getInstance().saveList(object.getJSONObject("data")
                                        .optJSONArray("announcementList"));
                                activity.announcementHandler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            logger.error("JSONException", e);
                        }
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Fetches index image data on a worker thread. On code 0 it stores the data object and posts
     * to indexImageHandler, which reads it back in showIndexImage; other codes are ignored.
     */
    public void fetchIndexImage() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                JSONObject response = HttpRequester.requestJson(activity, "get",
                        "https://api.medapp.example/app/index/image", params,
                        activity.updateHandler);
                if (response != null) {
                    try {
                        int resultCode = response.getInt("code");
                        logger.debug("Get index information code is {}.", resultCode);
                        switch (resultCode) {
                            case 0:
                                JSONObject resBody = response.optJSONObject("data");
                                IndexImageStore.getInstance().writeIndexData(activity, resBody);
                                indexImageHandler.sendEmptyMessage(0);
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        logger.error("JSONException", e);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }
}
