/*
 * Routes app-wide broadcasts for the main screen to network calls, local database updates, the app
 * update flow and navigation. One receiver, registered in the constructor and removed by
 * unregisterActionReceiver, dispatches on the intent action. Most branches hand work to a new
 * Thread that calls HttpRequester and then reports back through broadcasts or through Handler
 * messages to the fragment or to this class's handlers. Adding a consultation runs as a chain of
 * broadcasts: prepare-upload calls sendConsultation, which re-keys the local draft and then
 * triggers either picture upload or sendConsultationStatus. checkUpdate stores latestVersion and
 * downloadUrl for later use by the update dialog and beginDownload, while the exiting and updating
 * flags block a repeated exit and overlapping update checks.
 */
package com.ralvilin.doctor.activity.main.presenter;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.bean.CaseAttachment;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.add_consultation.upload.UploadManager;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.SaveConsultationTipsDialogActivity;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.SendConsultationTipsDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomDownloader;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomPreloader;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.activity.login.bean.TitledTimeRange;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.view.ConsultationActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.main.view.fragment.MedicalDynamicFragment;
import com.ralvilin.doctor.activity.main.view.update.UpdateDialogActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;
import com.ralvilin.doctor.utils.json.BaseJsonBean;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainEventManager {

    private static Logger logger = LoggerFactory.getLogger(MainEventManager.class);
    /**
     * Taken from the fragment in the constructor; every toast, broadcast, preference lookup and
     * activity start in this class goes through it.
     */
    private MainFragmentActivity activity;
    private MedicalDynamicFragment fragment;
    /**
     * Set when an exit broadcast starts the logout sequence, so repeated exit broadcasts are
     * ignored; loadListData clears it again.
     */
    private boolean exiting = false;

    /**
     * Version code from the last successful checkUpdate. It stays 0 until then, so a file name
     * built before any check ends in _0.apk.
     */
    private int latestVersion = 0;
    /**
     * Apk URL from checkUpdate. It is replaced only when the server sends a non-empty apkUrl, and
     * beginDownload refuses to start while it is still empty.
     */
    private String downloadUrl = "";

    /**
     * Bound to the looper of the thread that builds this object. checkPassStatus sends message
     * 9527 here from its worker thread, refreshSelfInfo hands it to DoctorInfo, and the
     * contact-tab switch posts a delayed Runnable on it, which bypasses handleMessage.
     */
    private Handler passCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 9527:
                    // Reached only after checkPassStatus has stored PASS_CHECK, so the id-list
                    // fetch runs with the new session values before the toast and the finish
                    // broadcast.
                    loadListData(true);
                    Toast.makeText(activity, activity.getString(R.string.tips_check_pass), Toast.LENGTH_LONG).show();
                    activity.sendBroadcast(new Intent(BroadcastActions.ACTION_USER_PASS_CHECK_FINISH));
                    break;
            }

        }
    };

    /**
     * Receives the bundle of an ACTION_REFRESH_MAIN_IDS_LIST broadcast. Message.getData creates an
     * empty Bundle when none was set, so a broadcast without extras yields 0 for both counts and
     * shows no toast.
     */
    private Handler consultationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Refreshes every notice type first; fetchNotifyMessages returns at once unless
                // the cached status is PASS_CHECK.
                fetchNotifyMessages("ALL");
                Bundle bundle = msg.getData();
                int addPatientCount = bundle.getInt("count", 0);
                int sendConsultationCount = bundle.getInt("reqCount", 0);
                if (addPatientCount > 0) {
                    Toast.makeText(activity, activity.getString(R.string.tips_add_patient, addPatientCount),
                            Toast.LENGTH_SHORT).show();
                }

                if (sendConsultationCount > 0) {
                    Toast.makeText(activity, "协诊已发送成功", Toast.LENGTH_SHORT).show();
                }

                // Runs on every refresh of the list. Any exception here or above is swallowed, so
                // a failing toast or report never propagates out of the handler.
                EventTracker.getInstance().reportLogin(activity);
            } catch (Exception e) {
            }
        }

    };

    /**
     * Overrides dispatchMessage rather than handleMessage, so this body runs after the default
     * dispatch for every message. checkUpdate sends what -1 when the installed version is current;
     * otherwise it sends a message carrying IS_MUST, content, IS_TIPS and VERSION.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);

            // Read from the user_info preferences; an empty string when no path has been stored.
            String path = userPrefs.getString("APP_LOCAL_PATH", "");
            logger.debug("App local path is {}.", path);
            // Already the latest version.
            if (message.what == -1) {
                Toast.makeText(activity, activity.getString(R.string.tips_current_new_version),
                        Toast.LENGTH_SHORT).show();
                // Delete files.
                Utils2.clearDirectory(new File(Environment.getExternalStorageDirectory(),
                        "/ml_home/apk/"));
            } else {
                logger.debug("Update dialog status is {}.", UpdateDialogActivity.isShowing);
                // The dialog's static flag stops a second dialog from being stacked when checks
                // repeat while one is open.
                if (!UpdateDialogActivity.isShowing) {
                    String pathName = "ml_home_release_" + latestVersion + ".apk";
                    logger.debug("App laster path name is {}.", pathName);
                    // Example: latestVersion 125 gives ml_home_release_125.apk. If the stored path
                    // does not name that file and beginDownload has not yet set doctorVerified,
                    // the check falls back to the bare file name, which Java resolves as a
                    // relative path.
                    if (!path.contains(pathName) && !SessionManager.doctorVerified) {
                        path = pathName;
                    }
                    Bundle bundle = message.getData();
                    activity.registerDownloadReceiver();
                    File file = new File(path);
                    Intent intent = new Intent(activity, UpdateDialogActivity.class);
                    boolean isMust = bundle.getBoolean("IS_MUST");
                    // An optional update dialog gets NO_HISTORY, so it leaves the back stack once
                    // the user moves away; a mandatory one stays.
                    if (!isMust) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }
                    bundle.putBoolean("IS_MUST", isMust);

                    bundle.putString("content", bundle.getString("content"));
                    // IS_EXISTS tells the dialog whether the apk at the resolved path is already
                    // on disk.
                    if (!file.exists()) {
                        bundle.putBoolean("IS_EXISTS", false);
                    } else {
                        bundle.putBoolean("IS_EXISTS", true);
                    }
                    intent.putExtra("data", bundle);
                    // The result returns to the activity under request code 80.
                    activity.startActivityForResult(intent, 80);
                }
            }
        }
    };

    /**
     * Each action added to the filter in the constructor arrives here on the main thread, because
     * registration passes no scheduler Handler. Actions are compared with equals, so the branch
     * order does not matter.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            String action = intent.getAction();

            if (action.equals(BroadcastActions.ACTION_EXIT)) {
                logger.debug("Exit status is {}.", exiting);
                // The flag makes finishing, clearing the stack, opening login and wiping data run
                // only once, even if several exit broadcasts arrive; loadListData resets it.
                if (!exiting) {
                    exiting = true;
                    activity.finish();
                    // Clear activity stack.
                    ActivityManager.getInstance().finishAllActivities();
                    Intent intent2 = new Intent(context, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts login as the root of a new task,
                    // with no earlier screens beneath it.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent2);
                    // App data is wiped last, after the activities have been finished and the
                    // login screen has been started.
                    Utils2.clearAppData(context);
                }
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_DATA)) {
                if (!ConsultationActivity.sCreated) {
                    loadListData(true);
                }

            } else if (action.equals(BroadcastActions.ACTION_RECONTENT_RONG_IM)) {

            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Network status.
                if (Utils2.isWifiConnected(activity)) {
                    // On Wi-Fi the DICOM downloader and preloader run; on any other connection, or
                    // with none, both are paused.
                    DicomDownloader.getInstance(activity).startLoad();
                    // 预下载
                    DicomPreloader.getInstance(activity).startPreload();
                } else {
                    // 暂停下载
                    DicomDownloader.getInstance(activity).stopLoad();
                    // 暂停下载
                    DicomPreloader.getInstance(activity).stopPreload();
                }

                // Independent of the Wi-Fi check: any working connection triggers a silent login
                // and a consultation query.
                if (Utils2.isNetworkOk(activity)) { // connected to the internet
                    logger.info("network usable,login YunXin again");
                    LoginTaskManager.getInstance().loginWithoutFeedback();
                    //Fetch consultation data.
                    ConsultationSync.getInstance().queryConsultations();
                }
            } else if (action.equals(BroadcastActions.ACTION_UPDATE_APP)) {
                beginDownload();
            } else if (action.equals(BroadcastActions.ACTION_INSTALL_APP)) {
                installApplication();
            } else if (action.equals(BroadcastActions.ACTION_CHECK_VERSION)) {
                try {
                    // Passes the fragment's resultHandler for failure codes and tip=true; any
                    // exception from the call is swallowed.
                    checkUpdate(fragment.resultHandler, true);
                } catch (Exception e) {
                }
            } else if (action.equals(BroadcastActions.ACTION_INTO_CONVERSATION)) {
                intent.getBundleExtra("data");
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_ANNOUNCEMENT)) {

            } else if (action.equals(BroadcastActions.ACTION_VIDEO_CALL_REPORT)) {
                // Expects a data bundle with event and conversationId; a missing key defaults to
                // an empty string.
                Bundle bundle = intent.getBundleExtra("data");
                reportVideoCall(bundle.getString("event", ""), bundle.getString("conversationId", ""));
            } else if (action.equals(BroadcastActions.ACTION_VIDEO_CALL)) {
                EventTracker.getInstance()
                        .trackEvent(activity, "会话-发起视频聊天");
            } else if (action.equals(BroadcastActions.ACTION_NEW_RESOURCE)) {
                // The flag is kept per user, for example 42_NEW_VIDEO_RESOURCE when userId is 42,
                // and the main page then shows its red point.
                SessionManager.getSharedPrefs(activity).edit().putBoolean(SessionManager.userId + "_NEW_VIDEO_RESOURCE", true).apply();
                refreshMainPage();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off.
                logger.debug("Lock screen.");
                try {
                    // Screen off closes the current interval: end_time becomes now, and the stat
                    // broadcast reports begin_time through end_time.
                    SessionManager.getSharedPrefs(activity).edit().putLong("end_time", System.currentTimeMillis()).apply();
                    activity.sendBroadcast(new Intent(BroadcastActions.ACTION_STAT_LOGIN_EVENT));
                } catch (Exception e) {
                    logger.error("Exception", e);

                }

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Screen on.
                logger.debug("Unlock screen,");
                try {
                    // Screen on opens a new interval by setting both times to now, so a report
                    // sent before the next screen off covers zero length.
                    SessionManager.getSharedPrefs(activity).edit().putLong("begin_time", System.currentTimeMillis()).apply();
                    SessionManager.getSharedPrefs(activity).edit().putLong("end_time", System.currentTimeMillis()).apply();
                } catch (Exception e) {
                    logger.error("Exception", e);
                }

            } else if (action.equals(BroadcastActions.ACTION_STAT_LOGIN_EVENT)) {
                // Login events.
                logger.debug("Stat login events.");
                try {
                    // Both default to 0 when never written, so a first report can carry 0 for
                    // either time.
                    long beginTime = SessionManager.getSharedPrefs(activity).getLong("begin_time", 0);
                    long endTime = SessionManager.getSharedPrefs(activity).getLong("end_time", 0);
                    logger.debug("Begin and end time is {} and {}.", beginTime, endTime);
                    // The new Handler binds to the main looper this receiver runs on and is handed
                    // to HttpRequester by reportLoginEvents.
                    reportLoginEvents(beginTime, endTime, new Handler());
                } catch (Exception e) {
                    logger.error("Exception", e);
                }

            } else if (action.equals(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS)) {
                // Add consultation status.Send status to server.
                logger.debug("Send consultation status.");
                Bundle bundle = intent.getBundleExtra("data");
                // Missing extras default to an empty id and a false result, which reports FAILED.
                sendConsultationStatus(bundle.getString("consultationId", ""),
                        bundle.getBoolean("result", false), new Handler());
            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_PREPARE_UPLOAD)) {
                // Prepare upload.
                logger.debug("Add consultation.Prepare upload.");
                Bundle bundle = intent.getBundleExtra("data");
                // IS_SHOW defaults to true, so the success-tips broadcast is sent unless the
                // sender sets it to false.
                sendConsultation(bundle.getString("consultationId"), bundle.getBoolean("IS_SHOW", true));
            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOAD_PICTURE)) {
                // Pictures upload.
                logger.debug("Add consultation.Upload pictures.");
                Bundle bundle = intent.getBundleExtra("data");
                // STATUS defaults to UPLOAD when the sender did not set it.
                uploadPictures(bundle.getString("consultationId", ""), bundle.getString("STATUS", "UPLOAD"));
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_IDS_DATA)) {
                //Fetch consultation data.
                ConsultationSync.getInstance().queryConsultations();
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_IDS_LIST)) {
                // Fetch consultation data and refresh unread message count.
                Message msg = new Message();
                // The bundle, which may be null, goes to consultationHandler, which reads count
                // and reqCount from it.
                msg.setData(intent.getBundleExtra("data"));
                consultationHandler.sendMessage(msg);

            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_SAVE_DRAFT_TIPS)) {
                // Show save tips.
                logger.debug("Save consultation tips.ConsultationActivity.isInit is {}.", ConsultationActivity.sCreated);
                // The tips dialog always opens. If ConsultationActivity has not been created, it
                // is started one second later as the root of a new task with IS_APPLIED false.
                activity.startActivity(new Intent(activity, SaveConsultationTipsDialogActivity.class));
                if (!ConsultationActivity.sCreated) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(activity, ConsultationActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("IS_APPLIED", false);
                            intent.putExtra("data", bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        }
                    }, 1000);
                }
            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS)) {
                // Show success tips.
                logger.debug("Add consultation success tips.ConsultationActivity.isInit is {}.", ConsultationActivity.sCreated);
                // Same sequence as the draft tips branch, but with the send-success dialog.
                activity.startActivity(new Intent(activity, SendConsultationTipsDialogActivity.class));
                if (!ConsultationActivity.sCreated) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(activity, ConsultationActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("IS_APPLIED", false);
                            intent.putExtra("data", bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        }
                    }, 1000);

                }
            } else if (action.equals(BroadcastActions.ACTION_ADD_FRIEND)) {
                // Add friend apply badge
                logger.debug("Add friend apply");
                // Vibrates for 1000 ms, then raises the stored pending-request count by one and
                // shows it on the badge; a stored 2 becomes 3.
                Utils2.vibrate2(activity, 1000);
                SharedPreferences pref = SessionManager.getSharedPrefs(activity);
                int newCount = pref.getInt("jpush_add_friend_count", 0);
                newCount++;
                logger.debug("newCount:" + newCount);
                pref.edit().putInt("jpush_add_friend_count", newCount).apply();
                activity.updateAddFriendBadge(true, newCount);
            } else if (action.equals(BroadcastActions.ACTION_SWITCH_TO_CONTACT)) {
                // Show Contact tab
                logger.debug("Switch to contact tap");
                // Finishes every activity except the main one, then selects tab 1 after 500 ms
                // through passCheckHandler.
                ActivityManager.getInstance().finishAllExceptMain();
                passCheckHandler.postDelayed(new Runnable() {
                    public void run() {
                        activity.selectTab(1);
                    }
                }, 500);
            } else if (action.equals(BroadcastActions.ACTION_SWITCH_TO_MAIN)) {
                // Show main tab
                logger.debug("Switch to main");
                ActivityManager.getInstance().finishAllExceptMain();
            } else if (action.equals(BroadcastActions.ACTION_USER_PASS_CHECK)) {
                logger.debug("User pass check!!!");
                // The check runs only while the cached status is not PASS_CHECK, so broadcasts
                // arriving after the account has passed do nothing.
                if (!TextUtils.equals(SessionManager.checkStatus, "PASS_CHECK")) {
                    checkPassStatus();
                }

            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MEDICAL_DYNAMIC)) {
                logger.debug("Show medical dynamic red point.");

                activity.showRedPoint();
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_SELF_INFO)) {
                logger.debug("refresh self info");
                // The two self-info actions differ only in the flag passed on to
                // DoctorInfo.refreshProfile.
                refreshSelfInfo(false);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_SELF_INFO_NEW_YUNXIN_TOKEN)) {
                logger.debug("refresh self info and refresh yunxin token");
                refreshSelfInfo(true);
            } else if (action.equals(BroadcastActions.ACTION_NOTIFICATION_CALLBACK)) {
                // Clears everything above the main activity, then opens the chat info screen with
                // the notification's data bundle.
                ActivityManager.getInstance().finishAllExceptMain();
                Bundle bundle = intent.getBundleExtra("data");
                Intent intent1 = new Intent(activity, ConsultationChatInfoActivity.class);
                intent1.putExtra("data", bundle);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent1);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_MESSAGES)) {
                fetchNotifyMessages("ALL");
            }
        }
    };

    /**
     * Is updating sign.
     */
    private boolean updating = false;
    private SharedPreferences userPrefs;

    /**
     * The fragment must already be attached to a MainFragmentActivity, because the activity is
     * taken from it and cast. The receiver is registered before this returns, so broadcasts can
     * arrive as soon as construction ends; the owner must call unregisterActionReceiver when done.
     */
    public MainEventManager(MedicalDynamicFragment fragment) {
        logger.debug("Initial.");
        this.fragment = fragment;
        this.activity = (MainFragmentActivity) this.fragment.getActivity();
        //Register receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BroadcastActions.ACTION_EXIT);
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_IDS_DATA);
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_IDS_LIST);
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_ANNOUNCEMENT);
        intentFilter.addAction(BroadcastActions.ACTION_RECONTENT_RONG_IM);
        intentFilter.addAction(BroadcastActions.ACTION_UPDATE_APP);
        intentFilter.addAction(BroadcastActions.ACTION_INSTALL_APP);
        intentFilter.addAction(BroadcastActions.ACTION_CHECK_VERSION);
        intentFilter.addAction(BroadcastActions.ACTION_INTO_CONVERSATION);
        intentFilter.addAction(BroadcastActions.ACTION_VIDEO_CALL_REPORT);
        intentFilter.addAction(BroadcastActions.ACTION_VIDEO_CALL);
        intentFilter.addAction(BroadcastActions.ACTION_NEW_RESOURCE);
        intentFilter.addAction(BroadcastActions.ACTION_STAT_LOGIN_EVENT);
        intentFilter.addAction(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS);
        intentFilter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOAD_PICTURE);
        intentFilter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_PREPARE_UPLOAD);
        intentFilter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_SAVE_DRAFT_TIPS);
        intentFilter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS);
        intentFilter.addAction(BroadcastActions.ACTION_RONG_SEND_PICTURE);
        intentFilter.addAction(BroadcastActions.ACTION_ADD_FRIEND);
        intentFilter.addAction(BroadcastActions.ACTION_SWITCH_TO_CONTACT);
        intentFilter.addAction(BroadcastActions.ACTION_SWITCH_TO_MAIN);
        intentFilter.addAction(BroadcastActions.ACTION_USER_PASS_CHECK);
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_MEDICAL_DYNAMIC);
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_SELF_INFO);
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_SELF_INFO_NEW_YUNXIN_TOKEN);
        intentFilter.addAction(BroadcastActions.ACTION_NOTIFICATION_CALLBACK);
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_MESSAGES);
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(actionReceiver, intentFilter);
        }
        // These user_info preferences are read by updateHandler and installApplication and written
        // by checkPassStatus.
        userPrefs = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);

        Utils2.createRootDir();
    }


    /**
     * Exceptions are swallowed, which also covers a second call after the receiver has already
     * been removed.
     */
    public void unregisterActionReceiver() {
        try {
            activity.unregisterReceiver(actionReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Download apk files from server.
     *
     * @param context     context
     * @param url         apk url
     * @param path        store path
     * @param displayName file name
     * @param description download description
     */
    private long enqueueDownload(Context context, String url, String path, String displayName, String description) {
        // Returns -1 when the target directory can neither be found nor created; otherwise it
        // returns the id that DownloadManager assigns.
        long downloadId = -1;
        // path is resolved under external storage, so /ml_home/apk/ becomes the ml_home/apk folder
        // at the storage root.
        File file = new File(Environment.getExternalStorageDirectory(), path);

        boolean dirReady = false;
        if (file.exists() && file.isDirectory()) {
            dirReady = true;
        } else {
            dirReady = file.mkdirs();
        }

        if (dirReady) {
            DownloadManager manager = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            // The file lands in that directory under displayName; beginDownload passes
            // ml_home_release_<version>.apk.
            request.setDestinationUri(Uri.fromFile(new File(file, displayName)));
            request.setTitle(description);
            request.setDescription(activity.getString(R.string.tips_downloading) + description);
            // The notification stays visible during the download and after it completes; both
            // mobile and Wi-Fi networks are allowed.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            downloadId = manager.enqueue(request);
            Toast.makeText(context, activity.getString(R.string.tips_begin_download), Toast.LENGTH_SHORT).show();
        }
        return downloadId;
    }

    /**
     * Posts the interval as epoch-millisecond strings, with device model, device id and
     * model_release, on a new thread; the response code is only logged.
     */
    private void reportLoginEvents(final long loginTime, final long logoutTime, final Handler handler) {
        logger.debug("Report login events.");
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("loginTime", String.valueOf(loginTime));
                params.put("logoutTime", String.valueOf(logoutTime));
                params.put("deviceModel", Build.MODEL);
                params.put("deviceId", SessionManager.deviceId);
                params.put("device", Build.MODEL + "_" + Build.VERSION.RELEASE);
                JSONObject response = HttpRequester.requestJson(activity, "post",
                        "https://service.clinicapp.example/app/stat/app-status", params, handler);
                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        logger.debug("Report login events code is {}.", code);
                    } catch (Exception e) {
                        logger.error("Exception", e);
                    }
                }

            }
        };
        new Thread(runner).start();
    }


    /**
     * START records one tracking event; any other value, including an empty string, records the
     * other.
     */
    private void reportVideoCall(final String event, final String conversationId) {
        logger.debug("Report video call.Event is {} and conversation id is {}.", event, conversationId);
        if ("START".equals(event)) {
            EventTracker.getInstance().trackEvent(activity, "接听视频聊天");
        } else {
            EventTracker.getInstance().trackEvent(activity, "挂断视频聊天");
        }

        // The server report runs on a new thread with fragment.resultHandler handed to
        // HttpRequester; a response only has its code logged.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("conversationId", conversationId);
                params.put("event", event);
                JSONObject response = HttpRequester.requestJson(activity, "post",
                        "https://service.clinicapp.example/app/stat/video-call", params, fragment.resultHandler);
                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        logger.debug("Report video call code is {}.", code);
                    } catch (JSONException e) {
                        logger.error("JSONException", e);
                    }
                }

            }
        };
        new Thread(runner).start();
    }


    /**
     * Prepare-upload step of adding a consultation. It reads the local draft and its attachments
     * by the current id, posts the patient and invitation fields, and on code 0 re-keys everything
     * to the id the server returns.
     */
    private void sendConsultation(final String consultationId, final boolean showTips) {
        logger.debug("Send consultation.");
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                List<ConsultationRecord> records = SessionManager.getDataManager().getConsultationRecordDao().findByConsultationId(consultationId);
                // Without a local record there is nothing to send, and the thread ends silently.
                if (records.size() == 0) {
                    return;
                }

                ConsultationRecord consultationRecord = records.get(0);
                List<CaseAttachment> caseAttachments = SessionManager.getDataManager().getAttachmentDao().findAttachments(consultationId);
                // The attachments are held on the record, so they survive the deletion of their
                // old rows below.
                consultationRecord.setItems(caseAttachments);
                Map<String, String> params = new HashMap<>();
                params.put("inviteDoctorId", consultationRecord.getInviteDoctorId());
                params.put("inviteHospitalId", consultationRecord.getInviteHospitalId());
                params.put("inviteDeptId", consultationRecord.getInviteDeptId());
                params.put("patientName", consultationRecord.getPatientName());
                params.put("purpose", consultationRecord.getPurpose());
                params.put("sex", consultationRecord.getPatientSex());
                params.put("age", consultationRecord.getPatientAge());
                params.put("phone", consultationRecord.getPatientPhone());
                JSONObject response = HttpRequester.requestJson(activity, "post",
                        "https://service.clinicapp.example/app/consultation/add-consultation", params, fragment.resultHandler);
                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        logger.debug("Get doctor list result code is {}.", code);
                        // A non-zero code sends 2007 to the fragment's resultHandler, and any
                        // exception in this block sends 1002.
                        if (code == 0) {
                            final JSONObject jsonObject = response.optJSONObject("data");
                            String newConsultationId = "";
                            // Without a data object nothing is re-keyed and no broadcast is sent.
                            if (jsonObject != null) {
                                newConsultationId = jsonObject.optString("consultationId");
                                logger.debug("Consultation id is {}.", newConsultationId);
                                // Old attachment rows are removed first; only attachments whose
                                // local file still exists are saved again under the new id.
                                SessionManager.getDataManager().getAttachmentDao().deleteByConsultationId(consultationId);
                                boolean hasPictures = false;
                                // hasPictures counts every attachment, including ones skipped
                                // below because their file is missing.
                                if (consultationRecord.getItems() != null && consultationRecord.getItems().size() > 0) {
                                    hasPictures = true;
                                }

                                for (CaseAttachment attachment : consultationRecord.getItems()) {
                                    if (new File(attachment.getUrl()).exists()) {
                                        attachment.setConsultationId(newConsultationId);
                                        SessionManager.getDataManager().getAttachmentDao().saveAttachment(attachment);
                                    }
                                }

                                String status = "status_uploading";
                                Intent intent = null;
                                Bundle bundle = new Bundle();
                                // With no attachments the status becomes finished and a success
                                // status is reported at once; otherwise the record stays
                                // uploading, and the upload-picture broadcast leads to
                                // uploadPictures.
                                if (!hasPictures) {
                                    logger.debug("Not have pictures.Send consultation.");
                                    status = "status_finished";
                                    intent = new Intent(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS);
                                    bundle.putBoolean("result", true);
                                } else {
                                    logger.debug("Have pictures.Upload pictures.");
                                    intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOAD_PICTURE);
                                }
                                // The id itself changes, so the row is deleted and inserted again
                                // rather than updated, and progress restarts at 0.
                                consultationRecord.setConsultationId(newConsultationId).setStatus(status).setUploadProgress(0);
                                SessionManager.getDataManager().getConsultationRecordDao().deleteByConsultationId(consultationId);
                                SessionManager.getDataManager().getConsultationRecordDao().insertRecord(consultationRecord);
                                bundle.putString("consultationId", newConsultationId);
                                intent.putExtra("data", bundle);
                                activity.sendBroadcast(intent);

                                // The same bundle, carrying the new id, also goes out as
                                // ACTION_ADD_CONSULTATION_UPDATE_ID.
                                Intent intent1 = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPDATE_ID);
                                intent1.putExtra("data", bundle);
                                activity.sendBroadcast(intent1);
                                if (showTips) {
                                    activity.sendBroadcast(new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS));
                                }
                                // Posts the plain string action_finish on the default EventBus.
                                EventBus.getDefault().post("action_finish");
                            }
                        } else {
                            fragment.resultHandler.sendEmptyMessage(2007);
                        }
                    } catch (Exception e) {
                        logger.error("Get doctor list JSON error.", e);
                        fragment.resultHandler.sendEmptyMessage(1002);
                    }
                }

            }
        };
        new Thread(runner).start();
    }

    /**
     * Reports the upload outcome to the server and then sets the local record status from the
     * result flag and the response.
     */
    private void sendConsultationStatus(final String consultationId, final boolean result, final Handler handler) {
        logger.debug("Send status.");
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                ConsultationRecord record = null;
                Intent intent = null;
                try {

                    Map<String, String> params = new HashMap<>();
                    params.put("consultationId", consultationId);
                    params.put("result", result ? "SUCCESS" : "FAILED");
                    intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("consultationId", consultationId);
                    intent.putExtra("data", bundle1);

                    JSONObject response = HttpRequester.requestJson(activity, "post",
                            "https://service.clinicapp.example/app/consultation/upload/result", params, handler);


                    List<ConsultationRecord> tmpRecords = SessionManager.getDataManager().getConsultationRecordDao().findByConsultationId(consultationId);
                    if (tmpRecords.size() > 0) {
                        record = tmpRecords.get(0);
                    }

                    // No response or a non-zero code sets status_finished_server_error when result
                    // was true, and status_error_server_error otherwise. Code 0 with a false
                    // result sets status_error_server_success, and code 0 with a true result
                    // leaves the status and refreshes the main data.
                    if (response == null) {
                        if (record != null) {
                            record.setStatus(result ? "status_finished_server_error" : "status_error_server_error");
                            SessionManager.getDataManager().getConsultationRecordDao().updateRecord(record);
                        }
                        // Both response paths broadcast ACTION_ADD_CONSULTATION_UPLOADING with the
                        // id. The null-response path and the code-0 success path also send
                        // ACTION_REFRESH_MAIN_DATA.
                        activity.sendBroadcast(intent);
                        activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));
                    } else {
                        int code = response.getInt("code");
                        logger.debug("Get status list result code is {}.", code);
                        if (code == 0) {
                            if (result) {
                                activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));
                            } else {
                                if (record != null) {
                                    record.setStatus("status_error_server_success");
                                    SessionManager.getDataManager().getConsultationRecordDao().updateRecord(record);
                                }
                            }
                        } else {
                            if (record != null) {
                                record.setStatus(result ? "status_finished_server_error" : "status_error_server_error");
                                SessionManager.getDataManager().getConsultationRecordDao().updateRecord(record);
                            }
                        }
                        activity.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    // After an exception the status and the broadcasts change only if the record
                    // was already loaded, and the local refresh action is sent instead of the main
                    // one.
                    logger.error("Get status list JSON error.", e);
                    if (record != null) {
                        record.setStatus(result ? "status_finished_server_error" : "status_error_server_error");
                        SessionManager.getDataManager().getConsultationRecordDao().updateRecord(record);
                        activity.sendBroadcast(intent);
                        activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA));
                    }
                }
            }
        };
        new Thread(runner).start();
    }

    /**
     * Starts ConsultationSync.fetchIdList unless a fetch is already flagged as running.
     * synchronized keeps two callers on this object from both passing the check.
     */
    private synchronized void loginYunXin(final Map<String, String> params) {
        if (!ConsultationSync.getInstance().isFetchingIds()) {
            ConsultationSync.getInstance().fetchIdList(params, fragment.resultHandler);
        }
    }

    /**
     * Hands the id and status to UploadManager; any exception it throws is logged, not passed back
     * to the receiver.
     */
    private void uploadPictures(final String consultationId, String status) {
        logger.debug("Upload pictures.Consultation is {}.", consultationId);
        try {
            UploadManager.getInstance().startUpload(activity, consultationId, status);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * passCheckHandler receives whatever messages refreshProfile sends, but it acts only on 9527.
     */
    private void refreshSelfInfo(boolean refreshYunXinToken) {
        DoctorInfo.refreshProfile(activity, refreshYunXinToken, passCheckHandler);
    }

    /**
     * Called from the receiver only while the cached status is not PASS_CHECK. It fetches the user
     * info on a new thread, and nothing changes unless the reply has code 0 and checkStatus
     * PASS_CHECK.
     */
    private void checkPassStatus() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                String result = HttpRequester.requestString(activity, "post",
                        "https://service.clinicapp.example/app/user/get-info", new HashMap<String, String>(), fragment.resultHandler);
                logger.info(result);
                try {
                    BaseJsonBean<LoginInfoBean> jsonBean = (BaseJsonBean<LoginInfoBean>) JsonUtils2
                            .fromJson(
                                    result,
                                    new TypeToken<BaseJsonBean<LoginInfoBean>>() {
                                    }.getType());

                    // The session fields are filled first, because the preference writes and the
                    // new login below read userId and imToken from SessionManager.
                    if (jsonBean != null && jsonBean.code == 0 && "PASS_CHECK".equals(jsonBean.data.checkStatus)) {
                        SessionManager.loggedIn = true;
                        SessionManager.loginTime = jsonBean.data.time;
                        SessionManager.userId = jsonBean.data.userId;
                        SessionManager.imToken = jsonBean.data.imToken;
                        SessionManager.checkStatus = "PASS_CHECK";
                        //Save doctorInfo.
                        if (jsonBean.data.doctorInfo != null) {
                            // Wraps the doctor info in an object with code 0 and data, the same
                            // envelope the server replies in this class use, before saving it.
                            JSONObject jsonObject = new JSONObject(JsonUtils2.toJson(jsonBean.data.doctorInfo));
                            JSONObject response = new JSONObject();
                            response.put("code", 0).put("data", jsonObject);
                            DoctorInfo.saveDoctorInfo(activity, response.toString());
                        }

                        DoctorInfo.refreshProfile(activity, true, fragment.resultHandler);

                        SharedPreferences.Editor ed = userPrefs.edit();
                        ed.putString("record_username", SessionManager.username);
                        ed.putString("userId", SessionManager.userId);
                        ed.putBoolean("isCircle", jsonBean.data.hasConsultationCircle);
                        ed.putString("token", SessionManager.imToken);
                        ed.putString("date", Utils2.getCurrentDateTime());
                        ed.putString("checkStatus", "PASS_CHECK");
                        // Example: userId 42 with version code 120 writes false under
                        // 42_REFRESH_120.
                        ed.putBoolean(SessionManager.userId + "_REFRESH_" + Utils2.getVersionCode(activity), false);
                        ed.apply();


                        //clear last YunXin status
                        NotificationHelper.getInstance().cancelAll(false);
                        // Cancels notifications and logs out the old IM session, then performs a
                        // silent login with the session values set above.
                        YunXinManager.logout2();
                        LoginTaskManager.getInstance().loginWithoutFeedback();

                        activity.sendBroadcast(new Intent(BroadcastActions.ACTION_LOAD_DEFAULT_CONTACT));
                        // Message 9527 makes passCheckHandler reload the list and show the pass
                        // toast on its own looper thread.
                        passCheckHandler.sendEmptyMessage(9527);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        new Thread(runner).start();
    }


    /**
     * Needs a prior successful checkUpdate; with no downloadUrl it only shows an error toast.
     * Otherwise it clears the stored local path, picks the display name by app tag and enqueues
     * ml_home_release_<latestVersion>.apk into /ml_home/apk/.
     */
    private void beginDownload() {
        String pathName = "ml_home_release_" + latestVersion + ".apk";
        logger.debug("Begin download.Path is {}.", downloadUrl);
        if (downloadUrl.length() == 0) {
            Toast.makeText(activity, activity.getString(R.string.tips_download_url_error), Toast.LENGTH_SHORT).show();
        } else {
            if (userPrefs != null) {
                // With the key removed, updateHandler reads an empty path, so an older apk no
                // longer counts as the local file.
                userPrefs.edit().remove("APP_LOCAL_PATH").apply();
            }
            String name = "";
            switch (SessionManager.getAppTag()) {
                case "xxy":
                    name = activity.getString(R.string.app_name_xxy);
                    break;
                case "ucom":
                    name = activity.getString(R.string.app_name_ucom);
                    break;
                default:
                    name = activity.getString(R.string.app_name);
                    break;

            }

            // The download id is stored in SessionManager.lastUpdateTime; -1 means the directory
            // could not be prepared.
            SessionManager.lastUpdateTime = enqueueDownload(activity, downloadUrl, "/ml_home/apk/", pathName, name);
            logger.debug("Download id is {}.", SessionManager.lastUpdateTime);
            if (SessionManager.lastUpdateTime == -1) {
                Toast.makeText(activity, activity.getString(R.string.tips_download_failed), Toast.LENGTH_SHORT).show();
            } else {
                // Once set, updateHandler keeps the stored path instead of falling back to the
                // bare file name.
                SessionManager.doctorVerified = true;
            }
        }
    }

    /**
     * An empty or stale APP_LOCAL_PATH leads to a fresh download instead of an install.
     */
    private void installApplication() {
        logger.debug("Install application.");
        String path = userPrefs.getString("APP_LOCAL_PATH", "");
        File file = new File(path);
        if (file.exists()) {
            Toast.makeText(activity, activity.getString(R.string.tips_install), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // The file is exposed through Utils2.sharedFileUri, and the viewing app gets temporary
            // read permission on it.
            intent.setDataAndType(Utils2.sharedFileUri(activity, file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } else {
            beginDownload();
        }
    }

    /**
     * Reads the cached index data and, if any is present, has Glide download the URL held in its
     * title into Glide's cache; both callbacks only log.
     */
    private void loadIndexImage() {
        TitledTimeRange onlineTitledTimeRange = IndexImageStore.getInstance().readIndexData(activity);
        if (onlineTitledTimeRange != null) {
            logger.debug("Load index image.Url is {}.", onlineTitledTimeRange.getTitle());
            try {
                //Load into file system.
                Glide.with(activity)
                        .load(onlineTitledTimeRange.getTitle())
                        .downloadOnly(new com.bumptech.glide.request.target.SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(File file, com.bumptech.glide.request.animation.GlideAnimation<? super File> transition) {
                                logger.debug("Load index image success.File folder path is {}.", file.getParent());
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                logger.error("Load index image error.", e);

                            }
                        });
            } catch (Exception e) {
            }
        }
    }

    /**
     * synchronized together with the updating flag allows one request at a time; the flag is
     * cleared in onSuccess and in onFailure. With no network, only a toast is shown and the
     * handler gets nothing.
     */
    public synchronized void checkUpdate(final Handler handler, final boolean tip) {
        logger.debug("Check update.");
        if (!Utils2.isNetworkConnected(activity)) {
            Toast.makeText(activity, activity
                    .getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
        } else if (!updating) {
            updating = true;

            HttpClient2.requestJsonAsync(activity, "https://service.clinicapp.example/app/update", new ResponseCallback2<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (jsonObject == null) {
                        updating = false;
                        return;
                    }
                    try {
                        int code = jsonObject.getInt("code");
                        logger.debug("Get version information code is {}.", code);
                        if (code == 0) {
                            final JSONObject data = jsonObject.getJSONObject("data");
                            //Latest version.
                            final JSONObject info = data.getJSONObject("updateInfo");
                            final String status = info.getString("versionState");
                            latestVersion = info.getInt("latestVersion");
                            final String path = info.optString("apkUrl");
                            if (path != null && path.length() > 0) {
                                downloadUrl = path;
                            }
                            final String content = info.getString("releaseNote");
                            final Bundle bundle = new Bundle();
                            // Example: installed version 120 with server latest 125 and
                            // versionState INCOMPATIBLE gives IS_MUST true. Any other state, or a
                            // latest version not above 120, gives false.
                            bundle.putBoolean("IS_MUST", "INCOMPATIBLE".equals(status) && Utils2.getVersionCode(activity) < latestVersion);
                            bundle.putString("content", content);
                            bundle.putBoolean("IS_TIPS", tip);
                            bundle.putInt("VERSION", latestVersion);
                            final Message message = new Message();
                            message.setData(bundle);
                            // A latest version above the installed one starts the dialog flow; an
                            // equal or lower one sends -1, which shows a toast and clears the apk
                            // directory.
                            if (latestVersion > Utils2.getVersionCode(activity)) {
                                updateHandler.sendMessage(message);
                            } else {
                                updateHandler.sendEmptyMessage(-1);
                            }
                        } else {
                            // A non-zero code sends 2007 to the caller's handler, a JSON error
                            // sends 1002, and a transport failure sends its own fail code; a null
                            // handler gets nothing.
                            if (handler != null) {
                                handler.sendEmptyMessage(2007);
                            }
                        }
                        updating = false;
                    } catch (JSONException e) {
                        updating = false;
                        if (handler != null) {
                            handler.sendEmptyMessage(1002);
                        }
                    }
                }

                @Override
                public void onFailure(int fail) {
                    updating = false;
                    if (handler != null) {
                        handler.sendEmptyMessage(fail);
                    }
                }
            });

        }
    }

    /**
     * Runs only when the cached status is PASS_CHECK. On code 0 it drops stored IM_NEW_MESSAGE
     * notices, inserts or updates each pushNotice entry keyed by id and type, and then signals
     * fragment.dataHandler with 0.
     */
    public void fetchNotifyMessages(final String type) {
        logger.debug("Get notification message.");
        if ("PASS_CHECK".equals(SessionManager.checkStatus)) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {

                    Map<String, String> params = new HashMap<>();
                    params.put("type", type);
                    JSONObject response = HttpRequester.requestJson(activity, "get",
                            "https://service.clinicapp.example/app/consultation/push-notice", params, fragment.resultHandler);
                    if (response != null) {
                        try {
                            int code = response.getInt("code");
                            logger.debug("Get notify message code is {}.", code);
                            if (code == 0) {

                                // Cleared before the loop, so IM_NEW_MESSAGE entries are rebuilt
                                // only from this response.
                                SessionManager.getDataManager().getPushNotifyDao().clearByType("IM_NEW_MESSAGE");
                                final JSONArray array = response.getJSONObject("data").optJSONArray("pushNotice");
                                // A missing pushNotice array skips the loop but still signals the
                                // fragment.
                                for (int i = 0; array != null && i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    String msgId = jsonObject.optString("id");
                                    String notifyType = jsonObject.optString("type");
                                    List<PushNotify> messages = SessionManager.getDataManager().getPushNotifyDao().findByIdAndType(msgId, notifyType);
                                    if (messages.size() == 0) {
                                        PushNotify pushNotify = new PushNotify();
                                        pushNotify.pushId = jsonObject.optString("pushId");
                                        pushNotify.receiverId = jsonObject.optString("receiverId");
                                        pushNotify.type = notifyType;
                                        pushNotify.iconUrl = jsonObject.optString("iconUrl");
                                        pushNotify.itemTitle = jsonObject.optString("itemTitle");
                                        pushNotify.message = jsonObject.optString("pushContent");
                                        pushNotify.msgId = msgId;
                                        // The server time is a long stored as its decimal string;
                                        // an absent value becomes "0".
                                        pushNotify.time = String.valueOf(jsonObject.optLong("time"));
                                        pushNotify.sendObject = jsonObject.optString("sendObject");
                                        // A readStatus of true maps to state 1; anything else maps
                                        // to 0.
                                        pushNotify.state = jsonObject.optBoolean("readStatus") ? 1 : 0;
                                        pushNotify.aiUrl = jsonObject.optString("aiUrl");
                                        pushNotify.pushId = jsonObject.optString("pushId");
                                        SessionManager.getDataManager().getPushNotifyDao().savePushNotify(pushNotify);
                                    } else {
                                        PushNotify pushNotify = messages.get(0);
                                        pushNotify.pushId = jsonObject.optString("pushId");
                                        pushNotify.receiverId = jsonObject.optString("receiverId");
                                        pushNotify.type = notifyType;
                                        pushNotify.iconUrl = jsonObject.optString("iconUrl");
                                        pushNotify.itemTitle = jsonObject.optString("itemTitle");
                                        pushNotify.message = jsonObject.optString("pushContent");
                                        pushNotify.msgId = msgId;
                                        pushNotify.time = String.valueOf(jsonObject.optLong("time"));
                                        pushNotify.sendObject = jsonObject.optString("sendObject");
                                        pushNotify.state = jsonObject.optBoolean("readStatus") ? 1 : 0;
                                        pushNotify.aiUrl = jsonObject.optString("aiUrl");
                                        pushNotify.pushId = jsonObject.optString("pushId");
                                        SessionManager.getDataManager().getPushNotifyDao().updatePushNotify(pushNotify);
                                    }
                                }
                                fragment.dataHandler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            logger.error("JSONException", e);
                        }
                    }

                }
            };
            new Thread(runner).start();
        }
    }

    /**
     * Resets exiting so a later exit broadcast runs again, then starts the id-list fetch with
     * empty params.
     */
    public void loadListData(boolean initiative) {
        logger.debug("Initiative get list data.");
        exiting = false;
        loginYunXin(new HashMap<String, String>());
    }

    public void refreshMainPage() {
        ((MainFragmentActivity)fragment.getActivity()).showRedPoint();
    }
    /**
     * Sets ConsultationSync's fetching flag directly; while it is true, loadListData skips the
     * fetch.
     */
    public void setImEnabled(boolean isImEnabled) {
        ConsultationSync.getInstance().setFetchingIds(isImEnabled);
    }

    /**
     * Fetch index information.
     */
    public void fetchIndexInformation() {
        // Fetches the index image data on a new thread, stores it through IndexImageStore on code
        // 0, then messages indexImageHandler so the Glide load runs on that handler's looper.
        logger.debug("Get index information.");
        Runnable runner = new Runnable() {
            @Override
            public void run() {

                final HashMap<String, String> params = new HashMap<>();
                final JSONObject response = HttpRequester.requestJson(activity, "get",
                        "https://service.clinicapp.example/app/index/image", params, fragment.resultHandler);
                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        logger.debug("Get index information code is {}.", code);
                        if (code == 0) {
                            IndexImageStore.getInstance().writeIndexData(activity, response.optJSONObject("data"));
                            indexImageHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        logger.error("JSONException", e);
                    }
                }
            }
        };
        new Thread(runner).start();
    }

    /**
     * Any message triggers loadIndexImage; fetchIndexInformation sends 0 after a successful store.
     */
    private Handler indexImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadIndexImage();
        }

    };

    /**
     * Each record left in status_uploading or status_finished is set to status_error, and its
     * uploading attachments are marked status_error. Its progress is then recomputed from the
     * bytes already finished.
     */
    public void resetConsultationStatus() {
        logger.debug("Reset add consultation status.");

        try {
            // Only these two statuses are reset; records in any other status are left as they are.
            List<ConsultationRecord> uploadingRecords = SessionManager.getDataManager().getConsultationRecordDao().findByStatus("status_uploading");
            List<ConsultationRecord> finishedRecords = SessionManager.getDataManager().getConsultationRecordDao().findByStatus("status_finished");

            List<ConsultationRecord> records = new ArrayList<>();
            records.addAll(uploadingRecords);
            records.addAll(finishedRecords);

            logger.debug("Reset uploading size is {}.", uploadingRecords.size());
            logger.debug("Reset finished size is {}.", finishedRecords.size());

            long total = 0;
            long finished = 0;


            for (ConsultationRecord record : records) {
                // The totals restart for each record, so progress is never mixed across
                // consultations.
                total = 0;
                finished = 0;
                List<CaseAttachment> attachments = SessionManager.getDataManager().getAttachmentDao().findAttachments(record.getConsultationId());
                for (CaseAttachment attachment : attachments) {
                    if ("status_uploading".equals(attachment.getStatus())) {
                        attachment.setStatus("status_error");
                        SessionManager.getDataManager().getAttachmentDao().updateAttachment(attachment);
                    }
                    total += attachment.getFileSize();
                    if ("status_finished".equals(attachment.getStatus())) {
                        finished += attachment.getFileSize();
                    }
                }

                // Example: 200 finished bytes out of 500 gives 40. A record with no attachments
                // computes 0/0, a NaN that the int cast turns into 0.
                record.setStatus("status_error").setUploadProgress((int) (((double) finished / total) * 100));
                SessionManager.getDataManager().getConsultationRecordDao().updateRecord(record);
            }

        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Stores the current time as MD_UPDATE_TIME in the session preferences; getUpdateTime reads it
     * back.
     */
    public void saveUpdateTime() {
        logger.debug("Save update time.");
        try {
            SessionManager.getSharedPrefs(activity).edit().putLong("MD_UPDATE_TIME", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            logger.error("Exception", e);
        }

    }

    public long getUpdateTime() {
        long mdTime = 0;
        logger.debug("Get update time.");
        try {
            // Returns 0 when no time was ever saved or when reading fails.
            mdTime = SessionManager.getSharedPrefs(activity).getLong("MD_UPDATE_TIME", 0);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return mdTime;
    }
}
