/*
 * Drives the main consultation list screen: it listens for app-wide broadcasts on the host
 * activity, turns them into list rebuilds, dialogs, uploads and network calls, and pushes the
 * results back into the fragment. Sync results reach syncHandler, which pulls notifications,
 * re-checks sent drafts and rebuilds the list from the local ward and consultation-record tables
 * through refreshData and loadTabData. Sending a consultation is a chain of broadcasts:
 * sendConsultation posts the record, then either uploadPictures or uploadConsultationStatus runs,
 * and checkDraftStatus later asks the server for the final result. Update checks flow through
 * checkUpdate, updateHandler, startDownload and installApplication, which share latestVersion and
 * downloadUrl. Network work runs on plain threads and reports back through Handlers bound to the
 * thread that built the presenter, and the receiver registered in the constructor stays active
 * until unregisterActionReceiver is called.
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.bean.CaseAttachment;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationDraft;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.add_consultation.upload.UploadManager;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepOneActivity;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.SaveConsultationTipsDialogActivity;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.SendConsultationTipsDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomDownloader;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomPreloader;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.activity.login.bean.TitledTimeRange;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.main.view.DealWithCacheDialogActivity;
import com.ralvilin.doctor.activity.main.view.DealWithDialogActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.main.view.fragment.ConsultationFragment;
import com.ralvilin.doctor.activity.main.view.update.UpdateDialogActivity;
import com.ralvilin.doctor.activity.me.MeActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;
import com.ralvilin.doctor.utils.json.BaseJsonBean;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.ralvilin.doctor.wxapi.WXEntryActivity;
import com.garlatro.yunxinkit.avchat.YunXinManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consultation presenter class
 */
public class ConsultationPresenter2 {

    private final static Logger logger = LoggerFactory.getLogger(ConsultationPresenter2.class);
    private ConsultationFragment fragment;
    private MainFragmentActivity activity;
    /**
     * Apk address from the last successful update check. It stays empty until a check returns a
     * non-empty apkUrl, and startDownload refuses to run while it is empty.
     */
    private String downloadUrl = "";
    /**
     * Set by refreshListData and refreshListDataForced and cleared by getListData. syncHandler
     * later passes it to refreshData as the initiative flag once the sync reports back, so it
     * decides which branch of loadTabData picks the tab.
     */
    private boolean forceRefresh = false;
    /**
     * Makes the exit teardown one-shot when ACTION_EXIT arrives more than once. Every list fetch
     * sets it back to false.
     */
    private boolean exiting = false;
    /**
     * Version code from the last update check. It names the apk file as
     * ml_home_release_<version>.apk, so 312 gives ml_home_release_312.apk, and startDownload and
     * updateHandler both build this name.
     */
    private int latestVersion = 0;

    /**
     * Acts on message 9527, which fetchUserInfo sends once the account has passed its check. It is
     * also handed to DoctorInfo.refreshProfile and used as a timer for the contact-tab switch. It
     * is built without a Looper, so it is bound to the thread that constructs the presenter.
     */
    private Handler checkPassHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only 9527 is handled here; any other what value is ignored.
            if (msg.what == 9527) {
                // Forces a fresh id sync so the list loads for the newly approved account, then
                // broadcasts that the check flow has finished.
                refreshListData(true);
                Toast.makeText(activity, activity.getString(R.string.tips_check_pass),
                        Toast.LENGTH_LONG).show();

                Intent checkFinishedIntent = new Intent(BroadcastActions.ACTION_USER_PASS_CHECK_FINISH);
                activity.sendBroadcast(checkFinishedIntent);
            }
        }
    };
    /**
     * Handles the result of consultation sync.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs when ACTION_REFRESH_MAIN_IDS_LIST delivers the sync bundle. The order matters:
            // notifications and draft results are requested first on their own threads, then the
            // list is rebuilt from the local tables, and only after that come the toasts, the
            // login report, the screenshot and hiding the progress dialog.
            try {
                getNotifyMessages("ALL");

                checkDraftStatus();

                refreshData(fragment.isInvitedMode(), forceRefresh);

                Bundle data = msg.getData();
                // count and reqCount default to 0 when the sender leaves them out, so a missing
                // key shows no toast. For example, count 3 shows the add-patient message formatted
                // with 3.
                int count = data.getInt("count", 0);
                int reqCount = data.getInt("reqCount", 0);
                if (count > 0) {
                    Toast.makeText(activity, activity.getString(R.string.tips_add_patient, count),
                            Toast.LENGTH_SHORT).show();
                }
                if (reqCount > 0) {
                    Toast.makeText(activity, "协诊已发送成功", Toast.LENGTH_SHORT).show();
                }

                EventTracker.getInstance().reportLogin(activity);

                fragment.captureScreenshot();

                activity.hideProgressDialog();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Shows the result of checkUpdate on the constructing thread. A what of -1 means the installed
     * build is current, which gives a toast and clears the apk folder. Any other message carries
     * the bundle built in checkUpdate and opens UpdateDialogActivity unless one is already
     * showing. It overrides dispatchMessage, so this logic runs after the default dispatch for
     * every message.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // userPreferences is only assigned at the end of the constructor, and APP_LOCAL_PATH
            // reads as an empty string when it was never stored.
            String localPath = userPreferences.getString("APP_LOCAL_PATH", "");
            logger.debug("App local path is {}.", localPath);
            if (msg.what == -1) {
                Toast.makeText(activity, activity.getString(R.string.tips_current_new_version),
                        Toast.LENGTH_SHORT).show();
                // Once the installed build is current, clearing the apk folder removes installers
                // left by earlier downloads.
                File dir = new File(Environment.getExternalStorageDirectory(), "/ml_home/apk/");
                Utils2.clearDirectory(dir);
            } else {
                logger.debug("Update dialog status is {}.", UpdateDialogActivity.isShowing);
                // The static isShowing flag keeps repeated checks from stacking several update
                // dialogs.
                if (!UpdateDialogActivity.isShowing) {
                    String localStoreFileName = "ml_home_release_" + latestVersion + ".apk";
                    logger.debug("App laster path name is {}.", localStoreFileName);
                    // Keeps the stored path when it already names the file for latestVersion or
                    // when SessionManager.doctorVerified is set, which startDownload does after
                    // queuing a download. Otherwise it falls back to the bare file name. Example:
                    // a stored path ending in ml_home_release_310.apk, latestVersion 312 and the
                    // flag false gives ml_home_release_312.apk.
                    localPath = localPath.contains(localStoreFileName) || SessionManager.doctorVerified
                            ? localPath : localStoreFileName;

                    Bundle data = msg.getData();
                    activity.registerDownloadReceiver();
                    File file = new File(localPath);
                    Intent intent = new Intent(activity, UpdateDialogActivity.class);
                    boolean isMust = data.getBoolean("IS_MUST");
                    // An optional update opens with FLAG_ACTIVITY_NO_HISTORY, so the dialog is
                    // dropped from the back stack once the user leaves it. A mandatory one stays.
                    if (!isMust) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }
                    // IS_MUST and content are written back into the same bundle, which already
                    // holds them from checkUpdate. IS_EXISTS tells the dialog whether the apk file
                    // at the chosen path is already on disk.
                    data.putBoolean("IS_MUST", isMust);
                    data.putString("content", data.getString("content"));
                    if (!file.exists()) {
                        data.putBoolean("IS_EXISTS", false);
                    } else {
                        data.putBoolean("IS_EXISTS", true);
                    }
                    intent.putExtra("data", data);
                    // The dialog's result comes back to MainFragmentActivity under request code
                    // 80.
                    activity.startActivityForResult(intent, 80);
                }
            }
        }
    };
    /**
     * Single dispatch point for every action the constructor adds to the filter. Being registered
     * without a scheduler Handler, it runs on the activity's main thread and branches on the
     * action string. Most branches either rebuild the list, open a dialog activity, or hand work
     * to one of the private methods that start background threads.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            String action = intent.getAction();
            // equals is called on the received action, so each intent must carry one; the filter
            // only lets through the listed actions.
            if (action.equals(BroadcastActions.ACTION_EXIT)) {
                logger.debug("Exit status is {}.", exiting);
                // The teardown happens once per exit: finish this activity, close every tracked
                // activity, start login in a new task, then clear app data. The flag is reset by
                // the next list fetch.
                if (!exiting) {
                    exiting = true;

                    activity.finish();
                    ActivityManager.getInstance().finishAllActivities();

                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(loginIntent);

                    Utils2.clearAppData(context);
                }

            } else if (action.equals(BroadcastActions.ACTION_CONSULTATION_SUCCESS)) {

                Bundle data = intent.getBundleExtra("data");
                SharedPreferences pref = SessionManager.getSharedPrefs(activity);

                // Either condition routes to DealWithDialogActivity: the saved IS_DEAL_WITH_CACHE
                // preference, or a bundle type of words. data has to be non-null here because
                // getString is called on it before the branch.
                if (pref.getBoolean("IS_DEAL_WITH_CACHE", false) || "words"
                        .equals(data.getString("type", ""))) {
                    Intent dealWith = new Intent(activity, DealWithDialogActivity.class);
                    dealWith.putExtra("data", intent.getBundleExtra("data"));
                    activity.startActivity(dealWith);

                } else {
                    // 显示处理缓存文件弹窗
                    Intent cacheDialog = new Intent(activity, DealWithCacheDialogActivity.class);
                    cacheDialog.putExtra("data", data);
                    activity.startActivity(cacheDialog);
                }

            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_DATA)) {
                // REFRESH_MAIN_DATA forces a new id sync, while REFRESH_LOCAL_MAIN_DATA below only
                // rebuilds from the local tables and makes no request.
                refreshListData(true);

            } else if (action.equals(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA)) {
                refreshData(fragment.isInvitedMode(), true);

            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_IDS_DATA)) {
                ConsultationSync.getInstance().queryConsultations();

            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_IDS_LIST)) {
                // Forwards the sync result bundle to syncHandler, which reads count and reqCount
                // from it.
                Message msg = new Message();
                msg.setData(intent.getBundleExtra("data"));
                syncHandler.sendMessage(msg);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_RONG_IM)) {
                refreshRongIm();

            } else if (action.equals(BroadcastActions.ACTION_RECONTENT_RONG_IM)) {
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_DATA_INITIATIVE)) {
                // In invited mode a forced sync runs; in applied mode getListData starts an
                // unforced one.
                if (fragment.isInvitedMode()) {
                    refreshListData(true);

                } else {
                    getListData();
                }

            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // DICOM downloading and preloading run only on Wi-Fi and are stopped on any other
                // connection state.
                if (Utils2.isWifiConnected(activity)) {
                    DicomDownloader.getInstance(activity).startLoad();
                    DicomPreloader.getInstance(activity).startPreload();
                } else {
                    DicomDownloader.getInstance(activity).stopLoad();
                    DicomPreloader.getInstance(activity).stopPreload();
                }

                // This check is separate from the Wi-Fi branch above. Whenever the network is
                // usable, login is retried without feedback and the consultation ids are queried
                // again.
                if (Utils2.isNetworkOk(activity)) {
                    logger.info("network usable,login YunXin again");
                    LoginTaskManager.getInstance().loginWithoutFeedback();
                    ConsultationSync.getInstance().queryConsultations();
                }

            } else if (action.equals(BroadcastActions.ACTION_UPDATE_APP)) {
                startDownload();

            } else if (action.equals(BroadcastActions.ACTION_INSTALL_APP)) {
                // installApplication falls back to startDownload when the apk file is not on disk.
                installApplication();

            } else if (action.equals(BroadcastActions.ACTION_CHECK_VERSION)) {
                // 检查最新版本
                try {
                    // showTips true puts IS_TIPS true into the update bundle. Any exception thrown
                    // while starting the check is dropped.
                    checkUpdate(fragment.messageHandler, true);
                } catch (Exception e) {
                }

            } else if (action.equals(BroadcastActions.ACTION_INTO_CONVERSATION)) {


            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_ANNOUNCEMENT)) {
                getAnnouncement();

            } else if (action.equals(BroadcastActions.ACTION_VIDEO_CALL_REPORT)) {
                Bundle data = intent.getBundleExtra("data");
                // event and conversationId default to empty strings when missing. reportVideoCall
                // treats every event except START as a hang-up.
                reportVideoCall(data.getString("event", ""),
                        data.getString("conversationId", ""));

            } else if (action.equals(BroadcastActions.ACTION_VIDEO_CALL)) {
                // 会话-发起视频聊天
                EventTracker.getInstance()
                        .trackEvent(activity, "会话-发起视频聊天");

            } else if (action.equals(BroadcastActions.ACTION_NEW_RESOURCE)) {
                // 有新推
                SessionManager.getSharedPrefs(activity).edit()
                        .putBoolean(SessionManager.userId + "_NEW_VIDEO_RESOURCE", true).apply();
                // The flag key is built from SessionManager.userId, so user 42 writes
                // 42_NEW_VIDEO_RESOURCE. The views are redrawn right after it is stored.
                refreshViews();

            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                logger.debug("Lock screen.");
                // Screen-off stamps end_time and then fires ACTION_STAT_LOGIN_EVENT. This same
                // receiver handles that action by reporting the begin_time to end_time span.
                try {
                    SessionManager.getSharedPrefs(activity).edit()
                            .putLong("end_time", System.currentTimeMillis()).apply();
                    activity.sendBroadcast(new Intent(BroadcastActions.ACTION_STAT_LOGIN_EVENT));
                } catch (Exception e) {
                    logger.error("Exception", e);
                }

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                logger.debug("Unlock screen,");
                // Screen-on opens a new span by setting begin_time and end_time to nearly the same
                // moment, so a report sent before the next screen-off covers almost no time.
                try {
                    SessionManager.getSharedPrefs(activity).edit()
                            .putLong("begin_time", System.currentTimeMillis()).apply();
                    SessionManager.getSharedPrefs(activity).edit()
                            .putLong("end_time", System.currentTimeMillis()).apply();
                } catch (Exception e) {
                    logger.error("Exception", e);
                }

            } else if (action.equals(BroadcastActions.ACTION_STAT_LOGIN_EVENT)) {
                logger.debug("Stat login events.");
                try {
                    // Both stamps default to 0 if they were never written, so a report before any
                    // screen-on sends loginTime 0. The Handler given to the request is created
                    // here on the receiver's thread.
                    long beginTime = SessionManager.getSharedPrefs(activity)
                            .getLong("begin_time", 0);
                    long endTime = SessionManager.getSharedPrefs(activity)
                            .getLong("end_time", 0);
                    logger.debug("Begin and end time is {} and {}.", beginTime, endTime);
                    reportLoginEvents(beginTime, endTime, new Handler());
                } catch (Exception e) {
                    logger.error("Exception", e);
                }

            } else if (action.equals(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS)) {
                logger.debug("Send consultation status.");
                Bundle data = intent.getBundleExtra("data");
                uploadConsultationStatus(data.getString("consultationId", ""),
                        data.getBoolean("result", false));

            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_PREPARE_UPLOAD)) {
                logger.debug("Add consultation.Prepare upload.");
                Bundle data = intent.getBundleExtra("data");
                // consultationId has no default here, so a missing key passes null to
                // sendConsultation. IS_SHOW decides whether the success-tips broadcast follows a
                // successful send.
                sendConsultation(data.getString("consultationId"), data.getBoolean("IS_SHOW", false));

            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOAD_PICTURE)) {
                logger.debug("Add consultation.Upload pictures.");
                Bundle data = intent.getBundleExtra("data");
                // STATUS defaults to UPLOAD and is passed through unchanged as the upload tag.
                uploadPictures(data.getString("consultationId", ""), data.getString("STATUS", "UPLOAD"));

            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_SAVE_DRAFT_TIPS)) {
                logger.debug("Save consultation tips.");
                // Both tips branches switch to the applied tab, rebuild from local data, scroll
                // the list to the top and then open their own dialog.
                setInvitedTab(false);
                refreshData(false, true);
                if (fragment.getListView() != null) {
                    fragment.getListView().getRefreshableView().setSelection(0);
                }
                Intent dialog = new Intent(activity, SaveConsultationTipsDialogActivity.class);
                activity.startActivity(dialog);

            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS)) {
                logger.debug("Add consultation success tips.");
                setInvitedTab(false);
                refreshData(false, true);
                if (fragment.getListView() != null) {
                    fragment.getListView().getRefreshableView().setSelection(0);
                }
                Intent dialog = new Intent(activity, SendConsultationTipsDialogActivity.class);
                activity.startActivity(dialog);

            } else if (action.equals(BroadcastActions.ACTION_RONG_SEND_PICTURE)) {
                logger.debug("Send rong picture.");
            } else if (action.equals(BroadcastActions.ACTION_ADD_FRIEND)){
                logger.debug("Add friend apply");
                Utils2.vibrate2(activity, 1000);
                SharedPreferences sharedPreferences = SessionManager.getSharedPrefs(activity);
                // The pending friend-request count is kept in preferences, so it survives a
                // restart. Each broadcast adds one (2 becomes 3), and the badge shows the new
                // value.
                int addFriendCount = sharedPreferences.getInt("jpush_add_friend_count", 0);
                addFriendCount = addFriendCount + 1;
                logger.debug("newCount:" + addFriendCount);
                sharedPreferences.edit().putInt("jpush_add_friend_count", addFriendCount).apply();
                activity.updateAddFriendBadge(true, addFriendCount);
            } else if (action.equals(BroadcastActions.ACTION_SWITCH_TO_CONTACT)){
                logger.debug("Switch to contact tap");
                ActivityManager.getInstance().finishAllExceptMain();
                // The 500 ms delay lets finishAllExceptMain close the other screens before tab 1
                // is selected. checkPassHandler is used here only as a timer on the main thread.
                checkPassHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.selectTab(1);
                    }
                }, 500);
            } else if (action.equals(BroadcastActions.ACTION_SWITCH_TO_MAIN)){
                logger.debug("Switch to main");
                ActivityManager.getInstance().finishAllExceptMain();
            } else if (action.equals(BroadcastActions.ACTION_USER_PASS_CHECK)) {
                logger.debug("User pass check!!!");
                // The fetch runs only while the session is not yet PASS_CHECK, so repeated
                // broadcasts after approval do nothing.
                if (!TextUtils.equals(SessionManager.checkStatus, "PASS_CHECK")) {
                    //这里去请求个人信息
                    fetchUserInfo();
                }
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_SELF_INFO)){
                logger.debug("refresh self info");
                // false keeps the current token. The _NEW_YUNXIN_TOKEN action passes true instead.
                refreshSelfInfo(false);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_SELF_INFO_NEW_YUNXIN_TOKEN)){
                logger.debug("refresh self info and refresh yunxin token");
                refreshSelfInfo(true);
            } else if (action.equals(BroadcastActions.ACTION_SEND_CONSULTATION_PROGRESS)) {
                //更新草稿箱中的进度条
                Bundle data = intent.getBundleExtra("data");
                // Progress broadcasts without a bundle are ignored, and progress reads as 0 when
                // the key is missing.
                if (data != null) {
                    String id = data.getString("consultationId");
                    int process = data.getInt("progress");
                    refreshDraftProgress(id, process);
                }
            } else if (action.equals(BroadcastActions.ACTION_NOTIFICATION_CALLBACK)) {
                //关闭所有Activity跳出已开启activity，然后根据数据跳到会话详情
                ActivityManager.getInstance().finishAllExceptMain();
                // Every screen above the main one is closed first, then
                // ConsultationChatInfoActivity opens with the notification's bundle.
                Bundle data = intent.getBundleExtra("data");
                Intent rongIntent = new Intent(activity, ConsultationChatInfoActivity.class);
                rongIntent.putExtra("data", data);
                rongIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(rongIntent);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_MESSAGES)){
                getNotifyMessages("ALL");
            }
        }
    };
    /**
     * True while an update request is in flight; checkUpdate starts no new request until the
     * callback clears it. It is cleared on a null response, after parsing, on a JSONException and
     * in onError.
     */
    private boolean updateChecking = false;
    /**
     * Handler for index image load.
     */
    private Handler indexImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the constructing thread after getIndexInformation has stored the index data,
            // so the Glide download starts off the network thread.
            super.handleMessage(msg);
            loadIndexImage();
        }
    };
    /**
     * The user_info preferences. saveUpdateTime opens the same file again by name.
     */
    private SharedPreferences userPreferences;

    /**
     * Must be built after the fragment is attached, because getActivity is cast to
     * MainFragmentActivity straight away. The receiver registered here stays active until
     * unregisterActionReceiver is called.
     */
    public ConsultationPresenter2(ConsultationFragment fragment) {
        logger.debug("Initial.");
        this.fragment = fragment;

        //注册broadcast
        activity = (MainFragmentActivity) this.fragment.getActivity();
        // Every action the receiver branches on must be listed here; a branch whose action is
        // missing from the filter would never run.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BroadcastActions.ACTION_EXIT);
        filter.addAction(BroadcastActions.ACTION_CONSULTATION_SUCCESS);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
        filter.addAction(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_IDS_DATA);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_IDS_LIST);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_RONG_IM);
        filter.addAction(BroadcastActions.ACTION_RECONTENT_RONG_IM);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_DATA_INITIATIVE);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_ANNOUNCEMENT);
        filter.addAction(BroadcastActions.ACTION_UPDATE_APP);
        filter.addAction(BroadcastActions.ACTION_INSTALL_APP);
        filter.addAction(BroadcastActions.ACTION_CHECK_VERSION);
        filter.addAction(BroadcastActions.ACTION_INTO_CONVERSATION);
        filter.addAction(BroadcastActions.ACTION_VIDEO_CALL_REPORT);
        filter.addAction(BroadcastActions.ACTION_VIDEO_CALL);
        filter.addAction(BroadcastActions.ACTION_NEW_RESOURCE);
        filter.addAction(BroadcastActions.ACTION_STAT_LOGIN_EVENT);
        filter.addAction(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS);
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOAD_PICTURE);
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_PREPARE_UPLOAD);
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_SAVE_DRAFT_TIPS);
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS);
        filter.addAction(BroadcastActions.ACTION_RONG_SEND_PICTURE);
        filter.addAction(BroadcastActions.ACTION_ADD_FRIEND);
        filter.addAction(BroadcastActions.ACTION_SWITCH_TO_CONTACT);
        filter.addAction(BroadcastActions.ACTION_SWITCH_TO_MAIN);
        filter.addAction(BroadcastActions.ACTION_USER_PASS_CHECK);
        filter.addAction(BroadcastActions.ACTION_REFRESH_SELF_INFO);
        filter.addAction(BroadcastActions.ACTION_REFRESH_SELF_INFO_NEW_YUNXIN_TOKEN);
        filter.addAction(BroadcastActions.ACTION_SEND_CONSULTATION_PROGRESS);
        filter.addAction(BroadcastActions.ACTION_NOTIFICATION_CALLBACK);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_MESSAGES);
        // The export flag exists from API 33 (TIRAMISU). RECEIVER_NOT_EXPORTED stops other apps
        // from delivering these actions, while system broadcasts such as connectivity and screen
        // on/off still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(actionReceiver, filter);
        }

        //获取用户信息
        userPreferences = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        //创建根目录
        Utils2.createRootDir();
    }

    /**
     * Initiative get list data.
     */
    public void getListData() {
        // Starts an unforced id sync. With forceRefresh false, syncHandler rebuilds with
        // initiative false, so loadTabData picks the tab from whichever data exists.
        logger.debug("Get list data.");
        forceRefresh = false;
        exiting = false;

        Map<String, String> params = new HashMap<>();
        // The empty map sends no forceUpdate field, unlike refreshListDataForced.
        loginYunXin(params);
    }

    /**
     * Save the last update time.
     *
     * @param downloadId
     */
    public void saveUpdateTime(long downloadId) {
        // The download id is stored under userId followed by update_time with no separator, so
        // user 42 gets the key 42update_time.
        logger.debug("Save update time;It is {}.", downloadId);
        SharedPreferences preferences = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SessionManager.userId + "update_time", downloadId);
        editor.apply();
    }

    /**
     * Check software update.
     */
    public synchronized void checkUpdate(final Handler handler, boolean showTips) {
        // synchronized only covers starting the request. While it is pending, the updateChecking
        // flag, not the lock, blocks a second request.
        logger.debug("Check update.");
        if (!Utils2.isNetworkConnected(activity)) {
            Toast.makeText(activity, activity.getString(R.string.tips_network_error),
                    Toast.LENGTH_SHORT).show();

        } else {
            if (!updateChecking) {

                updateChecking = true;

                String url = "https://api.service.example/app/update";
                HttpClient2.getJson(activity, url, new ResponseCallback2<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response == null) {
                            updateChecking = false;
                        } else {
                            try {
                                int code = response.getInt("code");
                                logger.debug("Get version information code is {}.", code);
                                if (code == 0) {
                                    JSONObject data = response.getJSONObject("data");
                                    JSONObject info = data.getJSONObject("updateInfo");
                                    String state = info.getString("versionState");
                                    latestVersion = info.getInt("latestVersion");
                                    // optString returns an empty string for a missing apkUrl, so
                                    // in that case downloadUrl keeps its previous value.
                                    String path = info.optString("apkUrl");
                                    if (path != null && path.length() > 0) {
                                        downloadUrl = path;
                                    }
                                    String note = info.getString("releaseNote");
                                    Bundle bundle = new Bundle();
                                    // IS_MUST is true only when the server marks the state
                                    // INCOMPATIBLE and the installed code is lower. Example:
                                    // INCOMPATIBLE with latest 312 and installed 310 gives true,
                                    // while installed 312 gives false.
                                    bundle.putBoolean("IS_MUST",
                                            "INCOMPATIBLE".equals(state)
                                                    && Utils2.getVersionCode(activity) < latestVersion);
                                    bundle.putString("content", note);
                                    bundle.putBoolean("IS_TIPS", showTips);
                                    bundle.putInt("VERSION", latestVersion);
                                    Message msg = new Message();
                                    msg.setData(bundle);
                                    // A newer version sends the bundle to updateHandler; otherwise
                                    // what -1 triggers the up-to-date path.
                                    if (latestVersion > Utils2.getVersionCode(activity)) {
                                        updateHandler.sendMessage(msg);
                                    } else {
                                        updateHandler.sendEmptyMessage(-1);
                                    }

                                } else {
                                    // Non-zero codes reach the caller's handler as 2007 and JSON
                                    // failures as 1002; a null handler just skips the message.
                                    if (handler != null) {
                                        handler.sendEmptyMessage(2007);
                                    }
                                }
                                updateChecking = false;
                            } catch (JSONException e) {
                                updateChecking = false;
                                if (handler != null) {
                                    handler.sendEmptyMessage(1002);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int code) {
                        updateChecking = false;
                        // The HTTP error code itself is forwarded to the handler.
                        handler.sendEmptyMessage(code);
                    }
                });
            }
        }
    }

    /**
     * On click event listener.
     *
     * @param v
     */
    public void onViewClick(View v) {
        // Dispatches clicks from the fragment's views by id; ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.imgAddConsultation:
                // 添加新会诊
                logger.debug("Add consultation.");
                String status = SessionManager.checkStatus;
                // The add button is gated on the session check status. CHECKING shows a wait
                // toast, NOT_CHECK opens the web view, and any other status, including null, opens
                // step one of the form.
                if ("CHECKING".equals(status)) {
                    Toast.makeText(fragment.getContext(), activity.getString(R.string.tips_check_info),
                            Toast.LENGTH_LONG).show();
                } else if ("NOT_CHECK".equals(status)) {
                    activity.startActivity(new Intent(activity, CommonWebViewActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, AddConsultationStepOneActivity.class));
                }

                break;
            case R.id.imgBtnMe:

                // 设置页
                logger.debug("On click me.");
                UmengTracker.getInstance().onEvent(activity, "click_setting");
                EventTracker.getInstance()
                        .trackEvent(activity, "主页-设置");
                activity.startActivity(new Intent(activity, MeActivity.class));
                break;
            case R.id.imgBtnSwitching:
            case R.id.txtSwitching:

                // 打开菜单
                logger.debug("On click open menu.");
                // The menu is made visible before its slide-in starts, and menuClosing is cleared
                // so closeMenu can animate it out again.
                fragment.getMenuLayout().setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.menu_in);
                fragment.setMenuClosing(false);
                fragment.getMenuLayout().startAnimation(animation);

                break;
            case R.id.imgClose:
            case R.id.llClose:

                // 关闭公告
                logger.debug("Close announcement.");
                if (fragment.getAnnouncement() != null) {
                    try {
                        // Closing marks the cached announcement as closed instead of removing it,
                        // then announcementHandler redraws. A JSONException from put skips the
                        // redraw.
                        JSONObject object = AnnouncementCache.getInstance().
                                findById(String.valueOf(fragment.getAnnouncement().getId()));
                        if (object != null) {
                            object.put("closed", true);
                            AnnouncementCache.getInstance().updateAnnouncement(object);
                        }
                        fragment.announcementHandler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                    }
                }
                break;
            case R.id.llApplied: // 我会诊的

                // 点击 未处理的会诊
                logger.debug("On click unprocessed consultation.");
                UmengTracker.getInstance().onEvent(activity, "click_switch_progress");
                // Setting the mode first makes refreshData(false, true) go through loadTabData's
                // initiative branch with the applied tab requested.
                setInvitedTab(false);
                refreshData(false, true);
                if (fragment.getListView() != null) {
                    fragment.getListView().getRefreshableView().setSelection(0);
                }
                break;
            case R.id.llInvited: // 会诊我的

                // 所有会诊
                logger.debug("On click all consultation..");
                UmengTracker.getInstance().onEvent(activity, "click_switch_all");
                EventTracker.getInstance()
                        .trackEvent(activity, "邀请我的");
                setInvitedTab(true);
                // refreshData(true, true) asks for invited wards first. If there are none it falls
                // back to applied ones and switches the tab back to applied.
                refreshData(true, true);
                if (fragment.getListView() != null) {
                    fragment.getListView().getRefreshableView().setSelection(0);
                }
                break;
            case R.id.rlAnnouncement:

                // 跳转到会诊公告
                if (fragment.getAnnouncement() != null) {
                    String jumpLink = fragment.getAnnouncement().getLink();
                    logger.debug("Jump link is {}.", jumpLink);
                    if (jumpLink != null && jumpLink.length() != 0) {

                        // The link field holds a type marker. consultationDetailType opens the
                        // chat view for the announcement's consultation id, wechatType opens
                        // WXEntryActivity, and any other value is only logged.
                        if (AnnouncementCache.consultationDetailType.equals(jumpLink)) {
                            logger.debug("Jump to consultation detail.Id is {}.", fragment.getAnnouncement().getConsultationId());
                            Bundle bundle = new Bundle();
                            bundle.putString("id", fragment.getAnnouncement().getConsultationId());
                            Intent intent = new Intent(activity, ConsultationChatInfoActivity.class);
                            intent.putExtra("data", bundle);
                            activity.startActivity(intent);

                        } else if (AnnouncementCache.wechatType.equals(jumpLink)) {
                            activity.startActivity(new Intent(activity, WXEntryActivity.class));

                        } else {
                            logger.debug("Other operation.");
                        }

                    }
                }
                break;
            case R.id.txtMsgNotify:

                // 点击新消息通知
                logger.debug("Go to new message notify.");
                // Clicks on the new-message notice are only logged here.
                break;

            default:
                break;
        }
    }

    /**
     * Get notify messages.
     */
    public void getNotifyMessages(final String type) {
        // Runs only for PASS_CHECK sessions, on a new thread. The type argument is sent as the
        // request's type field; syncHandler and the messages broadcast pass ALL.
        logger.debug("Get notification message.");
        final String status = SessionManager.checkStatus;
        if ("PASS_CHECK".equals(status)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("type", type);
                    JSONObject response = HttpRequester.requestJson(activity, "get",
                            "https://api.service.example/app/consultation/push-notice", params, fragment.messageHandler);
                    if (response != null) {
                        try {
                            int code = response.getInt("code");
                            logger.debug("Get notify message code is {}.", code);
                            if (code == 0) {
                                // Stored IM_NEW_MESSAGE rows are deleted before the server list is
                                // merged in.
                                SessionManager.getDataManager().getPushNotifyDao().deleteByType("IM_NEW_MESSAGE");
                                JSONObject data = response.getJSONObject("data");
                                JSONArray array = data.optJSONArray("pushNotice");
                                // A missing pushNotice array skips the loop, but presenterHandler
                                // is still signalled afterwards.
                                for (int i = 0; array != null && i < array.length(); i++) {
                                    JSONObject item = array.getJSONObject(i);
                                    String id = item.optString("id");
                                    String receiver = item.optString("receiverId");
                                    String type = item.optString("type");
                                    // Rows are matched by message id and type. No match inserts a
                                    // new PushNotify; a match overwrites the first row found with
                                    // the server's fields, and readStatus is stored as 1 for read
                                    // and 0 otherwise.
                                    List<PushNotify> list = SessionManager.getDataManager().getPushNotifyDao().queryByMsgIdAndType(id, type);
                                    if (list.size() == 0) {
                                        PushNotify entity = new PushNotify();
                                        entity.pushId = (item.optString("pushId"));
                                        entity.receiverId = (receiver);
                                        entity.type = (type);
                                        entity.iconUrl = (item.optString("iconUrl"));
                                        entity.itemTitle = (item.optString("itemTitle"));
                                        entity.message = (item.optString("pushContent"));
                                        entity.msgId = (id);
                                        entity.time = (String.valueOf(item.optLong("time")));
                                        entity.sendObject = (item.optString("sendObject"));
                                        entity.state = (item.optBoolean("readStatus") ? 1 : 0);
                                        entity.aiUrl = (item.optString("aiUrl"));
                                        entity.pushId = (item.optString("pushId"));
                                        SessionManager.getDataManager().getPushNotifyDao().insert(entity);
                                    } else {
                                        PushNotify entity = list.get(0);
                                        entity.pushId = (item.optString("pushId"));
                                        entity.receiverId = (receiver);
                                        entity.type = (type);
                                        entity.iconUrl = (item.optString("iconUrl"));
                                        entity.itemTitle = (item.optString("itemTitle"));
                                        entity.message = (item.optString("pushContent"));
                                        entity.time = (String.valueOf(item.optLong("time")));
                                        entity.sendObject = (item.optString("sendObject"));
                                        entity.state = (item.optBoolean("readStatus") ? 1 : 0);
                                        entity.msgId = (id);
                                        entity.aiUrl = (item.optString("aiUrl"));
                                        entity.pushId = (item.optString("pushId"));
                                        SessionManager.getDataManager().getPushNotifyDao().update(entity);
                                    }

                                }
                                // presenterHandler is signalled only after every item has been
                                // written.
                                fragment.presenterHandler.sendEmptyMessage(0);
                            }

                        } catch (JSONException e) {
                            logger.error("JSONException", e);
                        }
                    }
                }
            };
            new Thread(task).start();
        }
    }

    /**
     * Initiative get list data.
     */
    public void refreshListData(boolean forceRefresh) {
        // Sets forceRefresh, which syncHandler later uses as refreshData's initiative flag, and
        // starts an id sync.
        logger.debug("Initiative get list data.");
        this.forceRefresh = forceRefresh;
        exiting = false;

        Map<String, String> params = new HashMap<>();
        loginYunXin(params);
    }

    /**
     * Works like refreshListData but also sends forceUpdate as the text true or false.
     */
    public void refreshListDataForced(boolean forceRefresh, boolean forced) {
        logger.debug("Initiative get list data.Force update status is {}.", forced);
        this.forceRefresh = forceRefresh;
        exiting = false;
        Map<String, String> params = new HashMap<>();
        params.put("forceUpdate", String.valueOf(forced));
        loginYunXin(params);
    }

    /**
     * Unregister intent actionReceiver.
     */
    public void unregisterActionReceiver() {
        // Pairs with the registration in the constructor. The platform throws
        // IllegalArgumentException if the receiver is not registered when this is called.
        activity.unregisterReceiver(actionReceiver);
    }

    /**
     * Writes the fetching flag that loginYunXin reads to decide whether to start a new fetch.
     */
    public void setImStatus(boolean isFetching) {
        ConsultationSync.getInstance().setFetchingIds(isFetching);
    }

    /**
     * Refresh fragment data.
     *
     * @param forceRefresh
     * @param initiative
     */
    public void refreshData(boolean forceRefresh, boolean initiative) {
        // Rebuilds the whole list from local storage: clear it, let loadTabData pick the tab,
        // prepend unsent drafts in applied mode, add the items, toggle the empty view and redraw.
        // An exception is logged and leaves the list as far as the rebuild got.
        logger.debug("Refresh data.");
        try {
            fragment.clearConsultations();

            // loadTabData may switch the tab, so isInvitedMode is read after this call, not
            // before.
            List<Ward> list = loadTabData(forceRefresh, initiative);

            List<Ward> draftList = new ArrayList<>();
            if (!fragment.isInvitedMode()) {
                List<ConsultationRecord> recordList = SessionManager.getDataManager().getConsultationRecordDao().queryAll();
                ConsultationRecord itemRecord;
                ConsultationDraft itemDraft = null;
                for (int i = 0; i < recordList.size(); i++) {
                    itemRecord = recordList.get(i);
                    itemDraft = null;
                    // Each record the server has not confirmed is a draft candidate, and it is
                    // shown only when a saved draft row matches its save id.
                    if (!"status_finished_server_success".equals(itemRecord.getStatus())) {
                        if (itemRecord.getSaveId() != null && itemRecord.getSaveId().length() > 0) {
                            List<ConsultationDraft> draftList2 = SessionManager.getDataManager().getConsultationDraftDao().queryByKey(itemRecord.getSaveId());
                            if (draftList2.size() > 0) {
                                itemDraft = draftList2.get(0);
                            }
                        }
                        if (itemDraft != null) {
                            Ward ward = new Ward();
                            // The summary joins name, sex and age with two spaces and skips empty
                            // parts. Example: no name, sex M and age 45 gives two spaces, M, two
                            // spaces, 45.
                            String summary = "";
                            if (itemRecord.getPatientName() != null && itemRecord.getPatientName().length() > 0) {
                                summary = summary + itemRecord.getPatientName();
                            }
                            if (itemRecord.getPatientSex() != null && itemRecord.getPatientSex().length() > 0) {
                                summary = summary + "  " + itemRecord.getPatientSex();
                            }
                            if (itemRecord.getPatientAge() != null && itemRecord.getPatientAge().length() > 0) {
                                summary = summary + "  " + itemRecord.getPatientAge();
                            }
                            // Drafts are built as read, unanswered APPLIED items marked as local
                            // drafts. Each carries its record's upload status and progress so the
                            // item can show upload state.
                            ward.setConsultationId(itemRecord.getConsultationId())
                                    .setItemTitle(itemDraft.getDoctorName() + "  " + itemDraft.getHospitalName())
                                    .setItemTitleList(activity.getString(R.string.txt_patient) + " : " + summary)
                                    .setCreationTime(itemRecord.getTime())
                                    .setConsultationImage(itemDraft.getDoctorIcon())
                                    .setInvitedDoctorIcon(itemDraft.getDoctorIcon())
                                    .setInvitedDoctorName(itemDraft.getDoctorName())
                                    .setRole("APPLIED")
                                    .setLocalDraft(true)
                                    .setStatus("UNANSWERED")
                                    .setRead(true)
                                    .setUploadStatus(itemRecord.getStatus())
                                    .setUploadProgress(itemRecord.getUploadProgress());
                            draftList.add(ward);
                        }
                    }
                }
                // Drafts go before the server items, in the order the record query returned them.
                list.addAll(0, draftList);
            }

            // count ends equal to the list size. Zero shows the empty layout and sets the
            // switching title to the generic consultation title.
            int count = 0;
            Iterator<Ward> it = list.iterator();
            while (it.hasNext()) {
                Ward item = it.next();
                fragment.addConsultation(item);
                count++;
            }

            if (count == 0) {
                fragment.getSwitchingText().setText(activity.getString(R.string.title_consultation));
                fragment.getNotHaveLayout().setVisibility(View.VISIBLE);
                fragment.getNotHaveText().setVisibility(View.VISIBLE);
                fragment.getFooterLayout().setVisibility(View.GONE);
            } else {
                fragment.getNotHaveLayout().setVisibility(View.GONE);
                fragment.getNotHaveText().setVisibility(View.GONE);
                fragment.getFooterLayout().setVisibility(View.VISIBLE);
            }

            // The top menu, list redraw and unread markers are updated only after all items are in
            // place.
            updateTopMenu();

            fragment.refreshList();

            refreshViews();
        } catch (Exception e) {
            logger.error("Exception.", e);
        }
    }

    /**
     * Redraws the unread markers on both the activity and the fragment, then the fragment's
     * new-message display.
     */
    public void refreshViews() {
        ((MainFragmentActivity) fragment.getActivity()).showRedPoint();
        fragment.showRedPoint();
        fragment.showNewMessages();
    }

    /**
     * Operation list tab.
     *
     * @param invitedMode
     */
    public void setInvitedTab(boolean invitedMode) {
        // The two tab labels swap between white and grey, and the active tab's layout is disabled
        // so tapping it again does nothing. The menu is closed in both cases.
        logger.debug("Set invited.Status is {}.", invitedMode);
        if (invitedMode) {
            fragment.setInvitedMode(true);
            fragment.getAllText().setTextColor(0xFF515459);
            fragment.getUnprocessedText().setTextColor(0xFFFFFFFF);
            fragment.getInvitedLayout().setEnabled(false);
            fragment.getAppliedLayout().setEnabled(true);
            fragment.getSwitchingText().setText(activity.getString(R.string.title_invited_me));

        } else {
            fragment.setInvitedMode(false);
            fragment.getAllText().setTextColor(0xFFFFFFFF);
            fragment.getUnprocessedText().setTextColor(0xFF515459);
            fragment.getInvitedLayout().setEnabled(true);
            fragment.getAppliedLayout().setEnabled(false);
            fragment.getSwitchingText().setText(activity.getString(R.string.title_applied_me));
        }
        closeMenu();
    }

    /**
     * Close menu.
     */
    public void closeMenu() {
        // Animates only when the menu is visible and not already closing. menuClosing is set right
        // after the animation starts and cleared in onAnimationEnd, which also hides the layout.
        logger.debug("Close menu.");

        if (fragment.getMenuLayout().getVisibility() == View.VISIBLE) {
            if (!fragment.isMenuClosing()) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.menu_out);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        fragment.getMenuLayout().setVisibility(View.GONE);
                        fragment.setMenuClosing(false);
                    }
                });
                fragment.getMenuLayout().startAnimation(animation);

                fragment.setMenuClosing(true);
            }
        }
    }

    /**
     * Get announcement.
     */
    public void getAnnouncement() {
        // Fetched only for PASS_CHECK sessions. The array from optJSONArray, which is null when
        // the key is absent, goes to AnnouncementCache.saveList before announcementHandler
        // redraws.
        logger.debug("Get announcement.");
        final String status = SessionManager.checkStatus;
        if ("PASS_CHECK".equals(status)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    JSONObject response = HttpRequester.requestJson(activity, "get",
                            "https://api.service.example/app/announcement", params, fragment.messageHandler);
                    if (response != null) {
                        try {
                            int code = response.getInt("code");
                            logger.debug("Get announcement code is {}.", code);
                            if (code == 0) {
                                JSONObject data = response.getJSONObject("data");
                                JSONArray array = data.optJSONArray("announcementList");
                                AnnouncementCache.getInstance().saveList(array);
                                fragment.announcementHandler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            logger.error("JSONException", e);
                        }
                    }
                }
            };
            new Thread(task).start();
        }
    }

    /**
     * Fetches the index image data on a new thread regardless of check status, stores it with
     * IndexImageStore, then hands off to indexImageHandler to start the image download.
     */
    public void getIndexInformation() {
        logger.debug("Get index information.");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                JSONObject response = HttpRequester.requestJson(activity, "get",
                        "https://api.service.example/app/index/image", params, fragment.messageHandler);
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

        new Thread(task).start();
    }

    /**
     * Reset add consultation status.
     */
    public void resetAddConsultationStatus() {
        // Marks interrupted sends as failed. Records still uploading or finished locally become
        // status_error, with progress recomputed from attachment sizes, and records still in
        // prepare become status_prepare_error at 0. Attachments caught mid-upload become
        // status_error.
        logger.debug("Reset add consultation status.");
        try {
            List<ConsultationRecord> recordList1 = SessionManager.getDataManager().getConsultationRecordDao().queryByStatus("status_uploading");
            List<ConsultationRecord> recordList2 = SessionManager.getDataManager().getConsultationRecordDao().queryByStatus("status_finished");
            List<ConsultationRecord> nsultationList3 = SessionManager.getDataManager().getConsultationRecordDao().queryByStatus("status_prepare");

            List<ConsultationRecord> recordList = new ArrayList<>();
            recordList.addAll(recordList1);
            recordList.addAll(recordList2);

            logger.debug("Reset uploading size is {}.", recordList1.size());
            logger.debug("Reset finished size is {}.", recordList2.size());
            logger.debug("Reset prepare size is {}.", nsultationList3.size());

            // Sizes are counted per record
            long totalCount = 0, count = 0;
            ConsultationRecord consultationRecord;

            Iterator<ConsultationRecord> iterator1 = recordList.iterator();
            while (iterator1.hasNext()) {
                consultationRecord = iterator1.next();
                // Both sums start again at zero for each record, so the progress belongs to that
                // consultation alone.
                totalCount = 0;
                count = 0;
                List<CaseAttachment> attachmentList = SessionManager.getDataManager().getCaseAttachmentDao().queryByConsultationId(consultationRecord.getConsultationId());
                CaseAttachment attachment;
                Iterator<CaseAttachment> iterator2 = attachmentList.iterator();
                while (iterator2.hasNext()) {
                    attachment = iterator2.next();
                    if ("status_uploading".equals(attachment.getStatus())) {
                        attachment.setStatus("status_error");
                        SessionManager.getDataManager().getCaseAttachmentDao().update(attachment);
                    }

                    // The total counts every attachment whatever its status, while count adds only
                    // finished ones. An attachment just switched to error adds to the total only.
                    totalCount = totalCount + attachment.getFileSize();
                    if ("status_finished".equals(attachment.getStatus())) {
                        count = count + attachment.getFileSize();
                    }
                }

                consultationRecord.setStatus("status_error")
                        .setUploadProgress((int) (((double) count / (double) totalCount) * 100));
                SessionManager.getDataManager().getConsultationRecordDao().update(consultationRecord);
            }

            Iterator<ConsultationRecord> iterator2 = nsultationList3.iterator();
            while (iterator2.hasNext()) {
                consultationRecord = iterator2.next();
                consultationRecord.setStatus("status_prepare_error")
                        .setUploadProgress(0);
                SessionManager.getDataManager().getConsultationRecordDao().update(consultationRecord);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Get status of add consultation.
     */
    public void checkDraftStatus() {
        // Every record in status_finished gets its own background query, and the results arrive
        // asynchronously through queryConsultationResult.
        logger.debug("Get add consultation status.");
        try {
            List<ConsultationRecord> list = SessionManager.getDataManager().getConsultationRecordDao().queryByStatus("status_finished");
            logger.debug("Search size is {}.", list.size());
            ConsultationRecord item;
            Iterator<ConsultationRecord> iterator = list.iterator();
            while (iterator.hasNext()) {
                item = iterator.next();
                queryConsultationResult(item);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Start download apk task.
     */
    private void startDownload() {
        // Uses the same ml_home_release_<version>.apk name that updateHandler looks for.
        String localStoreFileName = "ml_home_release_" + latestVersion + ".apk";
        logger.debug("Begin download.Path is {}.", downloadUrl);
        if (downloadUrl.length() == 0) {
            Toast.makeText(activity, activity.getString(R.string.tips_download_url_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (userPreferences != null) {
                // The stored APP_LOCAL_PATH is removed before the new download is queued.
                userPreferences.edit().remove("APP_LOCAL_PATH").apply();
            }

            String appName;
            // The notification title follows the app tag: ucom and xxy get their own name strings
            // and any other tag gets app_name. A switch on a null string throws, so getAppTag must
            // return a value.
            switch (SessionManager.getAppTag()) {
                case "ucom":
                    appName = activity.getString(R.string.app_name_ucom);
                    break;
                case "xxy":
                    appName = activity.getString(R.string.app_name_xxy);
                    break;
                default:
                    appName = activity.getString(R.string.app_name);
            }
            SessionManager.lastUpdateTime = enqueueDownload(activity, downloadUrl, "/ml_home/apk/",
                    localStoreFileName, appName);
            logger.debug("Download id is {}.", SessionManager.lastUpdateTime);

            // enqueueDownload returns -1 when the folder could not be made. Only a real id sets
            // SessionManager.doctorVerified, which updateHandler then uses to keep the stored
            // path.
            if (SessionManager.lastUpdateTime == -1L) {
                Toast.makeText(activity, activity.getString(R.string.tips_download_failed),
                        Toast.LENGTH_SHORT).show();
            } else {
                SessionManager.doctorVerified = true;
            }
        }
    }

    /**
     * Creates the apk folder under external storage if needed, then queues a DownloadManager
     * request writing folder/fileName over mobile or Wi-Fi, with a notification shown while
     * running and after completion. Returns the DownloadManager id, or -1 when the folder could
     * not be created.
     */
    private long enqueueDownload(Context context, String url,
                                 String localStorePath, String fileName, String appName) {
        long id = -1L;
        File filePath = new File(Environment.getExternalStorageDirectory(), localStorePath);
        // An existing directory counts as success; otherwise the result of mkdirs decides.
        boolean isSuccess = (filePath.exists() && filePath.isDirectory()) ? true : filePath.mkdirs();
        if (isSuccess) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            request.setDestinationUri(Uri.fromFile(new File(filePath, fileName)));
            request.setTitle(appName);
            request.setDescription(activity.getString(R.string.tips_downloading)
                    + appName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                    | DownloadManager.Request.NETWORK_WIFI);

            id = downloadManager.enqueue(request);
            Toast.makeText(context, activity.getString(R.string.tips_begin_download), Toast.LENGTH_SHORT).show();
        }

        return id;
    }

    /**
     * Install application in device.
     */
    private void installApplication() {
        // Installs from the stored APP_LOCAL_PATH, sharing the file through Utils2.sharedFileUri
        // and granting read permission to the installer. If the file is not there, a download
        // starts instead.
        logger.debug("Install application.");
        String downloadPath = userPreferences
                .getString("APP_LOCAL_PATH", "");
        File localApp = new File(downloadPath);
        if (localApp.exists()) {
            Toast.makeText(activity, activity.getString(R.string.tips_install),
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Utils2.sharedFileUri(activity, localApp), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } else {
            startDownload();
        }
    }

    /**
     * Download index image with Glide.
     */
    private void loadIndexImage() {
        // The image URL is read from the stored entry's title. Glide only downloads it to its
        // cache here and displays nothing; success and failure are only logged.
        TitledTimeRange indexData = IndexImageStore.getInstance().readIndexData(activity);
        if (indexData != null) {
            logger.debug("Load index image.Url is {}.", indexData.getTitle());
            try {
                Glide.with(activity).load(indexData.getTitle())
                        .downloadOnly(new SimpleTarget<File>() {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                logger.error("Load index image error.", e);
                            }

                            @Override
                            public void onResourceReady(File file, GlideAnimation<? super File> animation) {
                                logger.debug("Load index image success.File folder path is {}.", file.getParent());
                            }
                        });

            } catch (Exception e) {
                // no op
            }
        }
    }

    /**
     * Update top menu.
     */
    private void updateTopMenu() {
        // The fragment gets null only when there are invited wards and also applied wards or
        // unconfirmed local records, so that both tabs have content; otherwise it gets ELSE.
        // Example: 2 invited, 0 applied and 1 unconfirmed record gives null.
        logger.debug("operation top menu.");
        List<Ward> invitedList = SessionManager.getDataManager().getWardDao().queryByType("INVITED");
        List<Ward> appliedList = SessionManager.getDataManager().getWardDao().queryByType("APPLIED");

        int appliedCount = 0;
        List<ConsultationRecord> nsultationList = SessionManager.getDataManager().getConsultationRecordDao().queryAll();
        for (ConsultationRecord item : nsultationList) {
            if (!"status_finished_server_success".equals(item.getStatus())) {
                appliedCount++;
            }
        }

        if (invitedList.size() > 0 && (appliedList.size() > 0 || appliedCount > 0)) {
            fragment.updateTopMenu(null);
        } else {
            fragment.updateTopMenu("ELSE");
        }
    }

    /**
     * Pushes the upload progress for one draft to its list item; any exception is only logged.
     */
    private void refreshDraftProgress(String consultationId, int progress) {
        logger.debug("Refresh draft progress.Consultation id is {} and progress is {}.",
                consultationId, progress);
        try {
            fragment.updateItem(consultationId, progress);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Refresh conversation list.
     */
    private void refreshRongIm() {
        // Redraws the list and markers without reloading any data.
        logger.debug("Refresh rong im.");
        try {
            fragment.refreshList();
            refreshViews();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Load data of tab.
     *
     * @param isInvited
     * @param isInitiative
     * @return
     */
    private List<Ward> loadTabData(boolean isInvited, boolean isInitiative) {
        // Returns the wards for the chosen tab and sets that tab through setInvitedTab as a side
        // effect.
        logger.debug("IsInvited: {}, IsSwitch: {}.", isInvited, isInitiative);
        List<Ward> results = null;
        // 1. 优先选中点击项
        // 2. 默认选中邀请我的
        // 3. 最后选中我邀请的

        if (isInitiative) {
            // With initiative, the invited tab is tried first when it is requested. An empty
            // result, or a request for applied, falls through to APPLIED.
            if (isInvited) {
                setInvitedTab(true);
                fragment.getSwitchingText().setText(
                        activity.getString(R.string.title_invited_me));
                results = SessionManager.getDataManager().getWardDao().queryByType("INVITED");
            }

            if (results == null || results.size() == 0) {
                setInvitedTab(false);
                fragment.getSwitchingText().setText(activity.getString(R.string.title_applied_me));
                results = SessionManager.getDataManager().getWardDao().queryByType("APPLIED");
            }

            // If applied is empty too, the tab follows the local drafts: none goes to invited, and
            // some keep applied so refreshData can prepend them. Either way results stays the
            // empty applied list.
            if (results.size() == 0) {
                int appliedCount = 0;
                List<ConsultationRecord> nsultationList = SessionManager.getDataManager().getConsultationRecordDao().queryAll();
                for (ConsultationRecord item : nsultationList) {
                    if (!"status_finished_server_success".equals(item.getStatus())) {
                        appliedCount++;
                    }
                }

                if (appliedCount == 0) {
                    setInvitedTab(true);
                    fragment.getSwitchingText().setText(activity.getString(R.string.title_invited_me));

                } else {
                    setInvitedTab(false);
                    fragment.getSwitchingText().setText(activity.getString(R.string.title_applied_me));
                }
            }

        } else {
            // Without initiative the requested tab is ignored: invited wins when it has wards,
            // then applied, and then the draft count decides as above.
            results = SessionManager.getDataManager().getWardDao().queryByType("INVITED");
            if (results.size() == 0) {
                results = SessionManager.getDataManager().getWardDao().queryByType("APPLIED");
                if (results.size() == 0) {

                    int appliedCount = 0;
                    List<ConsultationRecord> nsultationList = SessionManager.getDataManager().getConsultationRecordDao().queryAll();
                    for (ConsultationRecord item : nsultationList) {
                        if (!"status_finished_server_success".equals(item.getStatus())) {
                            appliedCount++;
                        }
                    }

                    if (appliedCount == 0) {
                        setInvitedTab(true);
                        fragment.getSwitchingText().setText(activity.getString(R.string.title_invited_me));

                    } else {
                        setInvitedTab(false);
                        fragment.getSwitchingText().setText(activity.getString(R.string.title_applied_me));
                    }
                } else {
                    fragment.getSwitchingText().setText(activity.getString(R.string.title_applied_me));
                    setInvitedTab(false);
                }
            } else {
                fragment.getSwitchingText().setText(activity.getString(R.string.title_invited_me));
                setInvitedTab(true);
            }
        }
        return results;
    }

    /**
     * Upload add consultation pictures.
     *
     * @param consultationId
     */
    private void uploadPictures(String consultationId, String tag) {
        // Hands the upload to UploadManager with the tag from the broadcast; exceptions are only
        // logged.
        logger.debug("Upload pictures.Consultation is {}.", consultationId);
        try {
            UploadManager.getInstance().startUpload(activity, consultationId, tag);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Add consultation.
     */
    private void sendConsultation(final String consultationId, final boolean isShowTips) {
        // Posts the locally stored record on a new thread to create the consultation, then re-keys
        // the record and its attachments to the server id and starts the next step by broadcast.
        // An id with no local record does nothing.
        logger.debug("Send consultation.");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<ConsultationRecord> list = SessionManager.getDataManager().getConsultationRecordDao().queryById(consultationId);
                if (list.size() != 0) {
                    ConsultationRecord record = list.get(0);
                    List<CaseAttachment> attachmentList = SessionManager.getDataManager().getCaseAttachmentDao().queryByConsultationId(consultationId);
                    // Attachments are loaded into the record before the request because their rows
                    // are deleted and re-inserted under the new id after success.
                    record.setItems(attachmentList);

                    Map<String, String> params = new HashMap<>();
                    params.put("inviteDoctorId", record.getInviteDoctorId());
                    params.put("inviteHospitalId", record.getInviteHospitalId());
                    params.put("inviteDeptId", record.getInviteDeptId());
                    params.put("patientName", record.getPatientName());
                    params.put("purpose", record.getPurpose());
                    params.put("sex", record.getPatientSex());
                    params.put("age", record.getPatientAge());
                    params.put("phone", record.getPatientPhone());
                    JSONObject response = HttpRequester.requestJson(activity, "post",
                            "https://api.service.example/app/consultation/add-consultation", params, fragment.messageHandler);
                    // A null response marks the record status_prepare_error under its local id.
                    if (response == null) {
                        record.setStatus("status_prepare_error");
                        SessionManager.getDataManager().getConsultationRecordDao().update(record);

                    } else {
                        try {
                            int code = response.getInt("code");
                            logger.debug("Get doctor list result code is {}.", code);
                            if (code == 0) {
                                JSONObject data = response.optJSONObject("data");
                                if (data != null) {
                                    boolean hasItem = false;
                                    String id = data.optString("consultationId");
                                    logger.debug("Consultation id is {}.", id);

                                    // The old attachment rows are deleted first, and only those
                                    // whose file still exists on disk are inserted again under the
                                    // server id.
                                    SessionManager.getDataManager().getCaseAttachmentDao().deleteByConsultationId(consultationId);
                                    // hasItem reflects the attachments loaded before the request,
                                    // even if some of their files are gone and were not
                                    // re-inserted.
                                    if (record.getItems() != null && record.getItems().size() > 0) {
                                        hasItem = true;
                                    }

                                    for (CaseAttachment attachment : record.getItems()) {
                                        File file = new File(attachment.getUrl());
                                        if (file.exists()) {
                                            attachment.setConsultationId(id);
                                            SessionManager.getDataManager().getCaseAttachmentDao().insert(attachment);
                                        }
                                    }

                                    Intent intent;
                                    String status = "status_uploading";
                                    Bundle bundle = new Bundle();

                                    // With no attachments there is nothing to upload, so the
                                    // record is finished at once and
                                    // ACTION_SEND_CONSULTATION_STATUS reports success. Otherwise
                                    // the record is uploading and
                                    // ACTION_ADD_CONSULTATION_UPLOAD_PICTURE starts the upload.
                                    // This class's receiver handles both actions.
                                    if (!hasItem) {
                                        logger.debug("Not have pictures.Send consultation.");
                                        status = "status_finished";
                                        intent = new Intent(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS);
                                        bundle.putBoolean("result", true);
                                    } else {
                                        logger.debug("Have pictures.Upload pictures.");
                                        intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOAD_PICTURE);
                                    }

                                    record.setConsultationId(id)
                                            .setStatus(status)
                                            .setUploadProgress(0);
                                    // Delete then insert replaces the row so that queryById finds
                                    // it under the new id.
                                    SessionManager.getDataManager().getConsultationRecordDao().deleteById(consultationId);
                                    SessionManager.getDataManager().getConsultationRecordDao().insert(record);

                                    bundle.putString("consultationId", id);
                                    intent.putExtra("data", bundle);
                                    activity.sendBroadcast(intent);

                                    // The same bundle, holding the new id, is sent a second time
                                    // under ACTION_ADD_CONSULTATION_UPDATE_ID.
                                    intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPDATE_ID);
                                    intent.putExtra("data", bundle);
                                    activity.sendBroadcast(intent);

                                    if (isShowTips) {
                                        activity.sendBroadcast(new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS));
                                    }

                                    // EventBus subscribers receive the plain string action_finish.
                                    EventBus.getDefault().post("action_finish");
                                }
                            } else {
                                // A non-zero code sends 2007 to the fragment and marks the record
                                // prepare-error; a parse or other failure below sends 1002 and
                                // does the same.
                                fragment.messageHandler.sendEmptyMessage(2007);
                                record.setStatus("status_prepare_error");
                                SessionManager.getDataManager().getConsultationRecordDao().update(record);
                            }
                        } catch (Exception e) {
                            logger.error("Get doctor list JSON error.", e);
                            fragment.messageHandler.sendEmptyMessage(1002);
                            record.setStatus("status_prepare_error");
                            SessionManager.getDataManager().getConsultationRecordDao().update(record);
                        }
                    }
                }

            }
        };
        new Thread(task).start();
    }

    /**
     * Upload the send result of a consultation.
     *
     * @param consultationId
     * @param success
     */
    private void uploadConsultationStatus(final String consultationId, final boolean success) {
        // Created on the calling thread and passed to the request. Whatever message HttpRequester
        // sends it marks the record as a server error and triggers a list refresh.
        final Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                try {

                    List<ConsultationRecord> list = SessionManager.getDataManager().getConsultationRecordDao().queryById(consultationId);
                    ConsultationRecord record = null;
                    if (list.size() > 0) {
                        record = list.get(0);
                    }
                    if (record != null) {
                        // The status pairs the local outcome with a failed server report:
                        // status_finished_server_error after a good upload,
                        // status_error_server_error after a failed one.
                        record.setStatus(success ? "status_finished_server_error" : "status_error_server_error");
                        SessionManager.getDataManager().getConsultationRecordDao().update(record);
                    }

                    Intent intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
                    Bundle bundle = new Bundle();
                    bundle.putString("consultationId", consultationId);
                    intent.putExtra("data", bundle);
                    activity.sendBroadcast(intent);

                    activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
        };


        logger.debug("Send status.");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the catch block can still send the broadcast.
                Intent intent = null;
                ConsultationRecord record = null;

                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("consultationId", consultationId);
                    params.put("result", success ? "SUCCESS" : "FAILED");

                    intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("consultationId", consultationId);
                    intent.putExtra("data", bundle2);

                    String url = "https://api.service.example/app/consultation/upload/result";
                    JSONObject response = HttpRequester.requestJson(activity, "post", url,
                            params, handler);

                    List<ConsultationRecord> list = SessionManager.getDataManager().getConsultationRecordDao().queryById(consultationId);
                    if (list.size() > 0) {
                        record = list.get(0);
                    }

                    // With no response the record gets the same error status the handler sets,
                    // followed by the uploading and main-data broadcasts.
                    if (response == null) {
                        if (record != null) {
                            record.setStatus(success ? "status_finished_server_error" : "status_error_server_error");
                            SessionManager.getDataManager().getConsultationRecordDao().update(record);
                        }

                        activity.sendBroadcast(intent);
                        activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));

                    } else {
                        int code = response.getInt("code");
                        logger.debug("Get status list result code is {}.", code);
                        // Code 0 after a good upload leaves the record's status untouched and only
                        // refreshes the list; after a failed upload the record becomes
                        // status_error_server_success.
                        if (code == 0) {
                            if (success) {

                                activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));

                            } else {
                                if (record != null) {
                                    record.setStatus("status_error_server_success");
                                    SessionManager.getDataManager().getConsultationRecordDao().update(record);
                                }
                            }
                        } else {
                            if (record != null) {
                                record.setStatus(success ? "status_finished_server_error" : "status_error_server_error");
                                SessionManager.getDataManager().getConsultationRecordDao().update(record);
                            }
                        }
                        activity.sendBroadcast(intent);
                    }

                } catch (Exception e) {
                    // On an exception the error status and broadcasts happen only if the record
                    // was already loaded, and the local refresh action is used instead of the
                    // network one.
                    logger.error("Get status list JSON error.", e);

                    if (record != null) {
                        record.setStatus(success ? "status_finished_server_error" : "status_error_server_error");
                        SessionManager.getDataManager().getConsultationRecordDao().update(record);
                        activity.sendBroadcast(intent);
                        activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA));
                    }
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Get yun xin ids.
     *
     * @param params
     */
    private synchronized void loginYunXin(Map<String, String> params) {
        // Starts an id fetch through ConsultationSync unless one is already running, and both
        // paths show the connecting label. synchronized serialises the flag check and the start
        // across callers of this presenter; results go to fragment.messageHandler.
        if (ConsultationSync.getInstance().isFetchingIds()) {
            fragment.getSwitchingText().setText(activity.getString(R.string.load_tips_connecting));
        } else {
            fragment.getSwitchingText().setText(activity.getString(R.string.load_tips_connecting));
            ConsultationSync.getInstance().fetchIdList(params, fragment.messageHandler);
        }
    }

    /**
     * Query consultation send status.
     *
     * @param record
     */
    private void queryConsultationResult(final ConsultationRecord record) {
        // A handler with only default dispatch, so messages from this request do not reach the
        // fragment.
        final Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
            }
        };

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("consultationId", record.getConsultationId());
                    JSONObject object = HttpRequester.requestJson(activity, "get",
                            "https://api.service.example/app/consultation/get-result", params, handler);
                    if (object != null) {
                        int code = object.getInt("code");
                        logger.debug("Get status result code is {}.", code);
                        if (code == 0) {
                            // Only a true result changes anything. The record becomes
                            // status_finished_server_success, which drops it from the drafts in
                            // refreshData and from the unconfirmed counts in updateTopMenu and
                            // loadTabData, and two broadcasts follow.
                            boolean result = object.getJSONObject("data").optBoolean("result");
                            if (result) {
                                List<ConsultationRecord> list = SessionManager.getDataManager().getConsultationRecordDao().queryById(record.getConsultationId());
                                ConsultationRecord item = null;
                                if (list.size() > 0) {
                                    item = list.get(0);
                                    item.setStatus("status_finished_server_success");
                                }
                                SessionManager.getDataManager().getConsultationRecordDao().update(item);

                                activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));

                                Intent intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
                                Bundle bundle = new Bundle();
                                bundle.putString("consultationId", record.getConsultationId());
                                intent.putExtra("data", bundle);
                                activity.sendBroadcast(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Get status JSON error.", e);
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Report video call.
     *
     * @param status
     * @param conversationId
     */
    private void reportVideoCall(final String status, final String conversationId) {
        // START and every other event are tracked under two different event names. The report
        // itself runs on a new thread and only logs the returned code.
        logger.debug("Report video call.Event is {} and conversation id is {}.", status, conversationId);
        if ("START".equals(status)) {
            EventTracker.getInstance().trackEvent(activity, "接听视频聊天");

        } else {

            EventTracker.getInstance().trackEvent(activity, "挂断视频聊天");
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("conversationId", conversationId);
                params.put("event", status);
                JSONObject object = HttpRequester.requestJson(activity, "post",
                        "https://api.service.example/app/stat/video-call", params, fragment.messageHandler);
                if (object != null) {
                    try {
                        int code = object.getInt("code");
                        logger.debug("Report video call code is {}.", code);
                    } catch (JSONException e) {
                        logger.error("JSONException", e);
                    }
                }

            }
        };
        new Thread(task).start();
    }

    /**
     * Sends one screen-on span along with the device model, SessionManager.deviceId and
     * model_release, so model M1 on release 13 gives M1_13. The handler comes from the receiver's
     * thread.
     */
    private void reportLoginEvents(final long loginTime, final long logoutTime, final Handler handler) {
        logger.debug("Report login events.");
        Runnable task = new Runnable() {
            @Override
            public void run() {


                Map<String, String> params = new HashMap<>();
                params.put("loginTime", String.valueOf(loginTime));
                params.put("logoutTime", String.valueOf(logoutTime));
                params.put("deviceModel", Build.MODEL);
                params.put("deviceId", SessionManager.deviceId);
                params.put("device", Build.MODEL + "_" + Build.VERSION.RELEASE);
                JSONObject object = HttpRequester.requestJson(activity, "post",
                        "https://api.service.example/app/stat/app-status", params, handler);
                if (object != null) {
                    try {
                        int code = object.getInt("code");
                        logger.debug("Report login events code is {}.", code);
                    } catch (Exception e) {
                        logger.error("Exception", e);
                    }
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Refresh user information
     */
    private void refreshSelfInfo(boolean withToken) {
        // checkPassHandler receives whatever refreshProfile sends, and only 9527 triggers its
        // pass-check work.
        DoctorInfo.refreshProfile(activity,withToken, checkPassHandler);
    }

    /**
     * Receive user pass check action, fetch user information.
     */
    private void fetchUserInfo() {
        // Runs on a new thread after a pass-check broadcast. On code 0 with PASS_CHECK it fills
        // the session fields, saves the doctor profile and writes the login record to user_info.
        // It then calls logout2 and loginWithoutFeedback, and finally sends 9527 so
        // checkPassHandler reloads the list.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                String url = "https://api.service.example/app/user/get-info";
                String result = HttpRequester.requestString(activity, "post", url, params, fragment.messageHandler);
                // The response carries the IM token, so it is not logged
                logger.info("Fetched user info.");
                try {
                    java.lang.reflect.Type type = new TypeToken<BaseJsonBean<LoginInfoBean>>() {
                    }.getType();
                    BaseJsonBean<LoginInfoBean> jsonBean = (BaseJsonBean<LoginInfoBean>) JsonUtils2.parseJson(result, type);
                    if (jsonBean != null) {
                        // Any other code or status changes nothing. When the code is 0,
                        // jsonBean.data must be present.
                        if (jsonBean.code == 0 && "PASS_CHECK".equals(jsonBean.data.checkStatus)) {
                            SessionManager.loggedIn = true;
                            SessionManager.loginTime = jsonBean.data.time;
                            SessionManager.userId = jsonBean.data.userId;
                            SessionManager.imToken = jsonBean.data.imToken;
                            SessionManager.checkStatus = "PASS_CHECK";

                            //保存个人信息
                            if (jsonBean.data.doctorInfo != null) {
                                String json = JsonUtils2.toJson(jsonBean.data.doctorInfo);
                                JSONObject infoObj = new JSONObject(json);
                                // The doctor info is wrapped again as code 0 plus data before it
                                // is handed to saveDoctorInfo.
                                JSONObject rootObj = new JSONObject();
                                rootObj.put("code", 0);
                                rootObj.put("data", infoObj);
                                DoctorInfo.saveDoctorInfo(activity, rootObj.toString());
                            }
                            //个人信息
                            DoctorInfo.refreshProfile(activity, true, fragment.messageHandler);

                            SharedPreferences.Editor editor = userPreferences.edit();
                            editor.putString("record_username", SessionManager.username);
                            editor.putString("userId", SessionManager.userId);
                            editor.putBoolean("isCircle", jsonBean.data.hasConsultationCircle);
                            editor.putString("token", SessionManager.imToken);
                            editor.putString("date", Utils2.getCurrentDateTime());
                            editor.putString("checkStatus", "PASS_CHECK");
                            // A per-user, per-version flag is cleared, so user 42 on version 312
                            // writes 42_REFRESH_312 as false.
                            editor.putBoolean(SessionManager.userId + "_REFRESH_" + Utils2.getVersionCode(activity), false);
                            editor.putBoolean("LOGIN_STATUS", true);
                            editor.apply();

                            // Notifications are cancelled and the session restarts with the new
                            // token before the contacts and pass-check signals go out.
                            NotificationHelper.getInstance().cancelAll(false);
                            YunXinManager.logout2();
                            LoginTaskManager.getInstance().loginWithoutFeedback();
                            //发送登陆成功消息
                            activity.sendBroadcast(new Intent(BroadcastActions.ACTION_LOAD_DEFAULT_CONTACT));
                            checkPassHandler.sendEmptyMessage(9527);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new Thread(task).start();
    }
}
