/*
 * Drives the main consultation list screen for its activity by listening for app broadcasts,
 * loading data from the server on background threads and from local DAOs, and pushing the results
 * into the activity's views. The receiver routes each broadcast action to one of several paths: a
 * server fetch, a local rebuild, a dialog or a progress update. When ACTION_REFRESH_MAIN_IDS_LIST
 * arrives, its bundle goes to handler, which refreshes push notices, starts upload result checks
 * and calls refreshData. refreshData rebuilds the list from stored wards, picking the invited or
 * applied tab through loadTabList and putting unfinished local drafts first on the applied tab.
 * The forceUpdate field carries a refresh flag from the request methods to that later handler
 * pass, and unregisterReceivers undoes the registration made in the constructor.
 */
package com.ralvilin.doctor.activity.main.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationDraft;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.SaveConsultationTipsDialogActivity;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.SendConsultationTipsDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.main.view.ConsultationActivity;
import com.ralvilin.doctor.activity.main.view.DealWithDialogActivity;
import com.ralvilin.doctor.activity.main.view.DealWithShareDialogActivity;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsultationPresenter {
    private static Logger logger = LoggerFactory.getLogger(ConsultationPresenter.class);
    /**
     * Owning screen. Every view change and broadcast goes through it, and it supplies the context
     * for HTTP requests, preferences and dialogs.
     */
    private ConsultationActivity activity;

    /**
     * Refresh flag saved by refreshListData, requestListData and forceRefreshListData. It is read
     * only when handler calls refreshData after the ID list arrives, where it becomes the animate
     * argument and so loadTabList's isSwitch.
     */
    private boolean forceUpdate = false;


    /**
     * Registers receiver on the activity for fourteen broadcast actions, so it keeps receiving
     * until unregisterReceivers is called.
     */
    public ConsultationPresenter(ConsultationActivity consultationActivity) {
        logger.debug("Initial.");
        this.activity = consultationActivity;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_CONSULTATION_SUCCESS);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_DATA);
        filter.addAction(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_IDS_DATA);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_IDS_LIST);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_RONG_IM);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_DATA_INITIATIVE);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_ANNOUNCEMENT);
        filter.addAction(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS);
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOAD_PICTURE);
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_SAVE_DRAFT_TIPS);
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS);
        filter.addAction(BroadcastActions.ACTION_SEND_CONSULTATION_PROGRESS);
        filter.addAction(BroadcastActions.ACTION_REFRESH_MAIN_MESSAGES);
        // receiver is set by a field initializer. Field initializers run before the constructor
        // body, so it is not null here.
        activity.registerReceiver(receiver, filter);
        Utils2.createRootDir();
    }

    /**
     * Asks the server, on a new thread, whether one uploaded consultation has finished. On code 0
     * with data.result true, it marks the stored record as finished, asks for a list refetch and
     * broadcasts ACTION_ADD_CONSULTATION_UPLOADING with the id. Any failure is only logged. The
     * record then keeps status_finished and is checked again on the next
     * checkAddConsultationStatus pass.
     */
    private void checkConsultationResult(final ConsultationRecord record) {
        // Passed to HttpRequester as its handler argument. It adds no behavior of its own and is
        // bound to the looper of the thread that calls this method.
        Handler cHandler = new Handler() {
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
                    JSONObject resp = HttpRequester.requestJson(activity, "get", "https://api.consult.example/app/consultation/get-result", params, cHandler);
                    // A null response ends the check with nothing changed.
                    if (resp != null) {
                        int code = resp.getInt("code");
                        logger.debug("Get status result code is {}.", code);
                        if (code == 0) {
                            JSONObject dataObj = resp.getJSONObject("data");
                            // optBoolean gives false when result is missing, which leaves the
                            // record untouched.
                            boolean isSuccess = dataObj.optBoolean("result");
                            if (isSuccess) {
                                // The stored record is looked up again by consultation id instead
                                // of using the passed object, and only the first match is marked.
                                List<ConsultationRecord> records = SessionManager.getDataManager().getConsultationRecordDao().findByConsultationId(record.getConsultationId());
                                ConsultationRecord cr = null;
                                if (records.size() > 0) {
                                    cr = records.get(0);
                                    // Records with this status are left out of the draft list
                                    // in refreshData and of the unfinished counts in loadTabList.
                                    cr.setStatus("status_finished_server_success");
                                }
                                SessionManager.getDataManager().getConsultationRecordDao().update(cr);
                                // This broadcast comes back to this presenter's receiver, which
                                // calls requestListData(true).
                                activity.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));
                                //发送成功广播给界面
                                Intent iConsultation = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
                                // Listeners read the id from the "consultationId" key of the
                                // "data" bundle.
                                Bundle bundle = new Bundle();
                                bundle.putString("consultationId", record.getConsultationId());
                                iConsultation.putExtra("data", bundle);
                                activity.sendBroadcast(iConsultation);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Get status JSON error.",e);
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Passes an upload progress value to the activity for the row with that consultation id.
     * Exceptions from the view update are logged so the receiver keeps running.
     */
    private void refreshDraftProgress(String id, int progress) {
        logger.debug("Refresh draft progress.Consultation id is {} and progress is {}.", id, progress);
        try {
            activity.updateConsultation(id, progress);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Starts an ID-list fetch through ConsultationSync, with results going to
     * activity.loadHandler, unless the shared fetch flag says one is already running. Either way
     * the switching title shows the connecting text. The method is synchronized on this presenter,
     * so calls to it do not interleave.
     */
    private synchronized void fetchConsultationList(Map<String, String> params) {
        // While a fetch is flagged, the params of this call are dropped, including any forceUpdate
        // entry.
        if (ConsultationSync.getInstance().isFetchingIds()) {
            activity.getTxtSwitching().setText(activity.getString(R.string.load_tips_connecting));
        } else {
            activity.getTxtSwitching().setText(activity.getString(R.string.load_tips_connecting));
            ConsultationSync.getInstance().fetchIdList(params, activity.loadHandler);
        }
    }

    /**
     * A consultation counts as shared when the doctor count of its first ward is 2 or less. For
     * example, 2 opens the share dialog, 3 opens the regular one, and no ward at all means false.
     */
    private boolean isShareConsultation(String consultationId) {
        List<Ward> wardList = SessionManager.getDataManager().getWardDao().findByConsultationId(consultationId);
        if (!wardList.isEmpty()) {
            int count = wardList.get(0).getDoctorNum();
            return (count <= 2);
        } else {
            return false;
        }
    }

    /**
     * Chooses which tab the list shows and returns that tab's wards, setting the invited state and
     * title along the way. With isSwitch true, the invited tab is kept only when it was asked for
     * and has wards; otherwise the applied tab is used. With isSwitch false, the invited argument
     * is ignored and invited wins whenever invited wards exist. When both roles are empty, local
     * records decide the tab.
     */
    private List<Ward> loadTabList(boolean invited, boolean isSwitch) {
        logger.debug("IsInvited: {}, IsSwitch: {}.", invited, isSwitch);
        List<Ward> wardList = null;
        if (isSwitch) {
            if (invited) {
                setInvitedStatus(true);
                activity.getTxtSwitching().setText(activity.getString(R.string.title_invited_me));
                wardList = SessionManager.getDataManager().getWardDao().findByRole("INVITED");
            }
            // Reached both when invited is false, which leaves wardList null, and when the invited
            // lookup found nothing.
            if ((wardList == null) || (wardList.size() == 0)) {
                setInvitedStatus(false);
                activity.getTxtSwitching().setText(activity.getString(R.string.title_applied_me));
                wardList = SessionManager.getDataManager().getWardDao().findByRole("APPLIED");
            }
            // Both role lists are empty, so unfinished local records decide the tab. For example,
            // two records with one of them at status_finished_server_success give count 1, and the
            // applied tab is chosen so the draft can show. A count of zero chooses the invited
            // tab.
            if (wardList.size() == 0) {
                List<ConsultationRecord> allRecords = SessionManager.getDataManager().getConsultationRecordDao().findAll();
                int count = 0;
                for (ConsultationRecord record : allRecords) {
                    if (!"status_finished_server_success".equals(record.getStatus())) {
                        count++;
                    }
                }
                if (count == 0) {
                    setInvitedStatus(true);
                    activity.getTxtSwitching().setText(activity.getString(R.string.title_invited_me));
                } else {
                    setInvitedStatus(false);
                    activity.getTxtSwitching().setText(activity.getString(R.string.title_applied_me));
                }
            }
        } else {
            // This path runs when the tab is not being switched by the user. It prefers invited,
            // then applied, then falls back on the record count below.
            wardList = SessionManager.getDataManager().getWardDao().findByRole("INVITED");
            if (wardList.size() == 0) {
                wardList = SessionManager.getDataManager().getWardDao().findByRole("APPLIED");
                if (wardList.size() == 0) {
                    List<ConsultationRecord> allRecords = SessionManager.getDataManager().getConsultationRecordDao().findAll();
                    int count = 0;
                    for (ConsultationRecord record : allRecords) {
                        if (!"status_finished_server_success".equals(record.getStatus())) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        setInvitedStatus(true);
                        activity.getTxtSwitching().setText(activity.getString(R.string.title_invited_me));
                    } else {
                        setInvitedStatus(false);
                        activity.getTxtSwitching().setText(activity.getString(R.string.title_applied_me));
                    }
                }else{
                    //有未回复的，做一下动作
                    activity.getTxtSwitching().setText(activity.getString(R.string.title_applied_me));
                    setInvitedStatus(false);
                }
            }else{
                //有邀请我的，做一下动作
                activity.getTxtSwitching().setText(activity.getString(R.string.title_invited_me));
                setInvitedStatus(true);
            }
        }
        // refreshData inserts drafts at the front of this returned list, so the DAO must return a
        // list that can be changed.
        return wardList;
    }


    /**
     * Passes null to setTopMenuState only when invited wards exist together with either applied
     * wards or any local record; otherwise it passes "ELSE". For example, 1 invited, 0 applied and
     * 1 record give null, while 0 invited and 5 applied give "ELSE". Unlike loadTabList, finished
     * records also count here.
     */
    private void updateTopMenu() {
        logger.debug("operation top menu.");
        List<Ward> invitedWards = SessionManager.getDataManager().getWardDao().findByRole("INVITED");
        List<Ward> appliedWards = SessionManager.getDataManager().getWardDao().findByRole("APPLIED");
        List<ConsultationRecord> consultationRecords = SessionManager.getDataManager().getConsultationRecordDao().findAll();
        if ((invitedWards.size() > 0) && ((appliedWards.size() > 0) || (consultationRecords.size() > 0))) {
            activity.setTopMenuState(null);
        } else {
            activity.setTopMenuState("ELSE");
        }
    }

    /**
     * Redraws the list and the red-point and new-message indicators without reading any DAO
     * itself. Exceptions are logged.
     */
    private void refreshRongIm() {
        logger.debug("Refresh rong im.");
        try {
            activity.refreshList();
            refreshViews();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Fetches the ID list with no parameters and clears forceUpdate, so handler's later
     * refreshData runs with animate false.
     */
    public void refreshListData() {
        logger.debug("Get list data.");
        this.forceUpdate = false;
        Map<String, String> params = new HashMap<>();
        fetchConsultationList(params);
    }

    /**
     * Stores the time in the private user_info preferences. apply writes to disk asynchronously,
     * but the new value is visible to reads in this process right away.
     */
    public void saveUpdateTime(long millis) {
        logger.debug("Save update time;It is {}.", millis);
        SharedPreferences.Editor editor = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
        // The key is scoped per user, for example user id "42" gives "42update_time".
        editor.putLong(SessionManager.userId + "update_time", millis);
        editor.apply();
    }

    /**
     * Dispatches clicks by view id. The two tab buttons switch the tab and reload, the close
     * controls mark the announcement closed, the banner opens its link target, and the switching
     * title opens the menu. Other ids do nothing.
     */
    public void handleClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.llApplied:
                logger.debug("On click unprocessed consultation.");
                UmengTracker.getInstance().onEvent(activity, "click_switch_progress");

                // Set before refreshData, because refreshData reads activity.isInvited() to decide
                // whether drafts are merged.
                setInvitedStatus(false);
                // isSwitch true makes loadTabList keep the applied tab that was just set.
                refreshData(false,true);

                if (activity.getListView() != null) {
                    // Scrolls back to the first row after the content is replaced.
                    activity.getListView().getRefreshableView().setSelection(0);
                }
                break;
            case R.id.llInvited:
                logger.debug("On click all consultation..");
                UmengTracker.getInstance().onEvent(activity, "click_switch_all");
                EventTracker.getInstance().trackEvent(activity, "邀请我的");
                setInvitedStatus(true);
                // loadTabList falls back to applied when there are no invited wards, so this click
                // can still end on the applied tab.
                refreshData(true,true);
                if (activity.getListView() != null) {
                    activity.getListView().getRefreshableView().setSelection(0);
                }
                break;
            case R.id.imgClose:
            case R.id.llClose:
                logger.debug("Close announcement.");
                if (activity.getAnnouncement() != null) {
                    try {
                        // The cache is keyed by the announcement id as a string.
                        String id = String.valueOf(activity.getAnnouncement().getId());
                        JSONObject json = AnnouncementCache.getInstance().findById(id);
                        if (json != null) {
                            // The closed flag is written into the cached JSON and saved back.
                            // announcementHandler is notified even when no cached entry was found.
                            json.put("closed", true);
                            AnnouncementCache.getInstance().updateAnnouncement(json);
                        }
                        activity.announcementHandler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                    }
                }
                break;
            case R.id.rlAnnouncement:
                if (activity.getAnnouncement() != null) {
                    String link = activity.getAnnouncement().getLink();
                    logger.debug("Jump link is {}.", link);
                    // A null or empty link does nothing, and link values other than the two known
                    // types are only logged.
                    if (link != null && link.length() != 0) {
                        // The link is compared with two type constants of AnnouncementCache. A
                        // detail link opens the chat info screen with the announcement's
                        // consultation id under "id" in the "data" bundle.
                        if (AnnouncementCache.consultationDetailType.equals(link)) {
                            logger.debug("Jump to consultation detail.Id is {}.", activity.getAnnouncement().getConsultationId());
                            Bundle bundle = new Bundle();
                            bundle.putString("id", activity.getAnnouncement().getConsultationId());
                            i = new Intent(activity, ConsultationChatInfoActivity.class);
                            i.putExtra("data", bundle);
                            activity.startActivity(i);
                        } else if (AnnouncementCache.wechatType.equals(link)) {
                            i = new Intent(activity, WXEntryActivity.class);
                            activity.startActivity(i);
                        } else {
                            logger.debug("Other operation.");
                        }
                    }
                }
                break;
            case R.id.imgBtnSwitching:
            case R.id.txtSwitching:
                logger.debug("On click open menu.");
                // The layout is made visible before the in-animation starts so the animation can
                // be seen.
                activity.getMenuLayout().setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.menu_in);
                activity.setMenuClosing(false);
                activity.getMenuLayout().startAnimation(animation);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when checkStatus is PASS_CHECK. On a new thread it fetches push notices of the
     * given type, merges them into the PushNotify table, then signals presenterHandler. Rows are
     * matched by message id and type: they are updated when found and inserted otherwise.
     */
    public void fetchPushNotices(final String type) {
        logger.debug("Get notification message.");
        if ("PASS_CHECK".equals(SessionManager.checkStatus)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("type", type);
                    JSONObject resp = HttpRequester.requestJson(activity, "get", "https://api.consult.example/app/consultation/push-notice", params, activity.loadHandler);
                    if (resp != null) {
                        try {
                            int code = resp.getInt("code");
                            logger.debug("Get notify message code is {}.", code);
                            if (code == 0) {
                                // This delete runs on every successful call, whatever type was
                                // requested, so IM_NEW_MESSAGE rows are replaced by what this
                                // response holds.
                                SessionManager.getDataManager().getPushNotifyDao().deleteByType("IM_NEW_MESSAGE");
                                JSONObject dataObj = resp.getJSONObject("data");
                                JSONArray jsonArray = dataObj.optJSONArray("pushNotice");
                                // A missing pushNotice array ends the loop at once. The delete
                                // above has still happened, and presenterHandler is still
                                // signalled.
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    String msgId = json.optString("id");
                                    String messageType = json.optString("type");
                                    // Only the first stored match is updated. Any further
                                    // duplicates stay as they are.
                                    List<PushNotify> list = SessionManager.getDataManager().getPushNotifyDao().findByMsgIdAndType(msgId, messageType);
                                    if (list.size() == 0) {
                                        PushNotify pushNotify = new PushNotify();
                                        pushNotify.pushId = json.optString("pushId");
                                        pushNotify.receiverId = json.optString("receiverId");
                                        pushNotify.type = messageType;
                                        pushNotify.iconUrl = json.optString("iconUrl");
                                        pushNotify.itemTitle = json.optString("itemTitle");
                                        pushNotify.message = json.optString("pushContent");
                                        pushNotify.msgId = msgId;
                                        // Stored as the decimal string of the long, so a missing
                                        // time becomes "0".
                                        pushNotify.time = String.valueOf(json.optLong("time"));
                                        pushNotify.sendObject = json.optString("sendObject");
                                        // readStatus true maps to state 1, and false or missing
                                        // maps to 0.
                                        pushNotify.state = json.optBoolean("readStatus") ? 1 : 0;
                                        pushNotify.aiUrl = json.optString("aiUrl");
                                        pushNotify.pushId = json.optString("pushId");
                                        SessionManager.getDataManager().getPushNotifyDao().insert(pushNotify);
                                    } else {
                                        PushNotify pushNotify = list.get(0);
                                        pushNotify.pushId = json.optString("pushId");
                                        pushNotify.receiverId = json.optString("receiverId");
                                        pushNotify.type = messageType;
                                        pushNotify.iconUrl = json.optString("iconUrl");
                                        pushNotify.itemTitle = json.optString("itemTitle");
                                        pushNotify.message = json.optString("pushContent");
                                        pushNotify.msgId = msgId;
                                        pushNotify.time = String.valueOf(json.optLong("time"));
                                        pushNotify.sendObject = json.optString("sendObject");
                                        pushNotify.state = json.optBoolean("readStatus") ? 1 : 0;
                                        pushNotify.aiUrl = json.optString("aiUrl");
                                        pushNotify.pushId = json.optString("pushId");
                                        SessionManager.getDataManager().getPushNotifyDao().update(pushNotify);
                                    }
                                }
                                // Sent only when code is 0, after every row has been written.
                                activity.presenterHandler.sendEmptyMessage(0);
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
     * Keeps the caller's flag for handler's later refreshData and fetches with no parameters.
     */
    public void requestListData(boolean forceUpdate) {
        logger.debug("Initiative get list data.");
        this.forceUpdate = forceUpdate;
        Map<String, String> params = new HashMap<>();
        fetchConsultationList(params);
    }

    /**
     * The two flags go to different places. forceRefresh becomes the local forceUpdate used as
     * refreshData's animate flag, while forceUpdate is sent to the server as the string "true" or
     * "false". For example, (false, true) sends forceUpdate=true but rebuilds without a tab
     * switch.
     */
    public void forceRefreshListData(boolean forceRefresh, boolean forceUpdate) {
        logger.debug("Initiative get list data.Force update status is {}.", forceUpdate);
        this.forceUpdate = forceRefresh;
        Map<String, String> params = new HashMap<>();
        params.put("forceUpdate", String.valueOf(forceUpdate));
        fetchConsultationList(params);
    }

    public void unregisterReceivers() {
        // Android throws IllegalArgumentException when a receiver that is not registered is
        // unregistered, so this must run once per registration.
        activity.unregisterReceiver(receiver);
    }

    /**
     * Sets the shared ConsultationSync flag that fetchConsultationList checks. While it is true,
     * no new fetch is started from this presenter.
     */
    public void setLoadingState(boolean state) {
        ConsultationSync.getInstance().setFetchingIds(state);
    }

    /**
     * Runs for each registered action and compares the action with each constant in turn. An
     * action that matches none of them has no effect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            String action = intent.getAction();
            if (action.equals(BroadcastActions.ACTION_CONSULTATION_SUCCESS)) {
                // This branch expects a "data" bundle holding an "id"; the type defaults to an
                // empty string.
                Bundle bundle=intent.getBundleExtra("data");
                String id = bundle.getString("id");
                String type= bundle.getString("type","");
                // Consultations of type words and test accounts always get the regular dialog.
                // Others get the share dialog when isShareConsultation holds. In every case the
                // received bundle is passed on.
                if (!"words".equals(type) && !SessionManager.isTestAccount(id)) {
                    Intent i;
                    if (isShareConsultation(id)) {
                        i = new Intent(activity, DealWithShareDialogActivity.class);
                    } else {
                        i = new Intent(activity, DealWithDialogActivity.class);
                    }
                    i.putExtra("data", bundle);
                    activity.startActivity(i);
                }else{
                    Intent i = new Intent(activity, DealWithDialogActivity.class);
                    i.putExtra("data", intent.getBundleExtra("data"));
                    activity.startActivity(i);
                }
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_DATA)) {
                requestListData(true);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA)) {
                // Rebuilds from local data only, on the current tab, with no server request.
                refreshData(activity.isInvited(),true);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_IDS_DATA)) {
                ConsultationSync.getInstance().queryConsultations();
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_IDS_LIST)) {
                // The ID-list result bundle is handed to handler, so the follow-up work runs
                // through its message queue.
                Message message = new Message();
                message.setData(intent.getBundleExtra("data"));
                handler.sendMessage(message);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_RONG_IM)) {
                refreshRongIm();
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_DATA_INITIATIVE)) {
                // On the invited tab this fetches with forceUpdate true; on the applied tab it
                // fetches and clears the flag.
                if (activity.isInvited()) {
                    requestListData(true);
                } else {
                    refreshListData();
                }
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_MAIN_ANNOUNCEMENT)) {
                fetchAnnouncement();
                //保存草稿
            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_SAVE_DRAFT_TIPS)){
                logger.debug("Save consultation tips.");
                // Brings the existing main screen to the front only when it has been created but
                // is not resumed, before the tips dialog is started on top of it.
                if (!ConsultationActivity.sResumed && ConsultationActivity.sCreated) {
                    Intent i = new Intent(activity, ConsultationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(i);
                }
                // The Handler is bound to the thread running onReceive. The refresh below runs 500
                // ms later, after the tips dialog has started, and switches to the applied tab,
                // where drafts are listed.
                Handler pHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setInvitedStatus(false);
                        refreshData(false, true);
                        if (activity.getListView() != null) {
                            activity.getListView().getRefreshableView().setSelection(0);
                        }
                    }
                };
                pHandler.postDelayed(runnable, 500);
                Intent i = new Intent(activity, SaveConsultationTipsDialogActivity.class);
                activity.startActivity(i);
            }else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS)){
                logger.debug("Add consultation success tips.");
                if (!ConsultationActivity.sResumed && ConsultationActivity.sCreated) {
                    Intent i = new Intent(activity, ConsultationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(i);
                }
                // Same steps as the save-draft branch, but it shows the send tips dialog.
                Handler pHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setInvitedStatus(false);
                        refreshData(false,true);
                        if (activity.getListView() != null) {
                            activity.getListView().getRefreshableView().setSelection(0);
                        }
                    }
                };
                pHandler.postDelayed(runnable, 500);
                Intent i = new Intent(activity, SendConsultationTipsDialogActivity.class);
                activity.startActivity(i);
            }else if(action.equals(BroadcastActions.ACTION_SEND_CONSULTATION_PROGRESS)){
                Bundle bundle = intent.getBundleExtra("data");
                // Progress broadcasts without a bundle are ignored, and a missing progress key
                // reads as 0.
                if(bundle != null){
                    String id = bundle.getString("consultationId");
                    int progress = bundle.getInt("progress");
                    refreshDraftProgress(id,progress);
                }
            }else if(action.equals(BroadcastActions.ACTION_REFRESH_MAIN_MESSAGES)){
                fetchPushNotices("ALL");
            }
        }
    };

    /**
     * Runs when the ID list arrives. It refreshes push notices, starts result checks for uploads
     * at status_finished, rebuilds the list with the last saved forceUpdate, shows toasts for the
     * bundle counts, reports login, takes a screenshot and then closes the progress dialog. Any
     * exception is logged, and the remaining steps are skipped.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                fetchPushNotices("ALL");
                checkAddConsultationStatus();
                refreshData(activity.isInvited(), forceUpdate);
                Bundle bundle = msg.getData();
                // Both counts default to 0, so a bundle without them shows no toast. For example,
                // count 3 shows the add-patient text formatted with 3.
                int addCount = bundle.getInt("count", 0);
                int reqCount = bundle.getInt("reqCount", 0);
                if (addCount > 0) {
                    Toast.makeText(activity, activity.getString(R.string.tips_add_patient, addCount), Toast.LENGTH_SHORT).show();
                }
                if (reqCount > 0) {
                    Toast.makeText(activity, "协诊已发送成功", Toast.LENGTH_SHORT).show();
                }
                EventTracker.getInstance().reportLogin(activity);
                activity.captureScreenshot();
                activity.dismissProgressDialog();
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };

    /**
     * Rebuilds the whole list from local data. It clears the list, gets the tab and its wards from
     * loadTabList, and on the applied tab puts one row first for each unfinished record that has a
     * draft. It then adds every row to the activity and updates the empty view, top menu and
     * indicators.
     */
    public void refreshData(boolean isInvited,boolean animate) {
        logger.debug("Refresh data.");
        try {
            activity.clearConsultations();
            List<Ward> wardList = loadTabList(isInvited,animate);
            Ward w = null;
            int count = 0;
            List<Ward> draftWard = new ArrayList<Ward>();
            // Drafts are merged only while isInvited() is false, which is what
            // setInvitedStatus(false) sets. loadTabList may have changed this a line above.
            if (!activity.isInvited()) {
                List<ConsultationRecord> records = SessionManager.getDataManager().getConsultationRecordDao().findAll();
                for (ConsultationRecord record : records) {
                    if (!"status_finished_server_success".equals(record.getStatus())){
                        ConsultationDraft draft = null;
                        // A record is matched to a draft through its saveId, and the first
                        // match is used. Records without a saveId or without a draft are not listed.
                        if(record.getSaveId() != null && record.getSaveId().length() > 0){
                           List<ConsultationDraft> draftList =  SessionManager.getDataManager().getConsultationDraftDao().findBySaveId(record.getSaveId());
                           if(draftList.size() > 0){
                               draft = draftList.get(0);
                           }
                        }
                        if(draft != null){
                            // A draft row is marked as a local APPLIED draft that is UNANSWERED
                            // and read. It carries the record's upload status and progress, so
                            // refreshDraftProgress can update it later.
                            w = new Ward();
                            // Present parts are joined by two spaces. For example patient "P",
                            // sex "M" and age "40" give "P  M  40". A missing
                            // patient leaves a leading separator, as in "  M  40".
                            String memo = "";
                            if(record.getPatientName() != null && record.getPatientName().length() > 0){
                                memo=memo + record.getPatientName();
                            }
                            if(record.getPatientSex() != null && record.getPatientSex().length() > 0){
                                memo = memo + "  " + record.getPatientSex();
                            }
                            if(record.getPatientAge() != null && record.getPatientAge().length() > 0){
                                memo = memo + "  " + record.getPatientAge();
                            }
                            // The title joins doctor and hospital with two spaces. The patient
                            // line is the localized label, then " : ", then memo.
                            w.setConsultationId(record.getConsultationId())
                                    .setItemTitle(draft.getDoctorName() + "  " + draft.getHospitalName())
                                    .setItemTitleList(activity.getString(R.string.txt_patient) + " : " + memo)
                                    .setCreationTime(record.getTime())
                                    .setConsultationImage(draft.getDoctorIcon())
                                    .setInvitedDoctorIcon(draft.getDoctorIcon())
                                    .setInvitedDoctorName(draft.getDoctorName())
                                    .setRole("APPLIED")
                                    .setLocalDraft(true)
                                    .setStatus("UNANSWERED")
                                    .setRead(true)
                                    .setUploadStatus(record.getStatus())
                                    .setUploadProgress(record.getUploadProgress());
                            draftWard.add(w);
                        }
                    }
                }
                // Drafts go in front of the server wards, in the order the records were returned.
                wardList.addAll(0,draftWard);
            }
            // count includes the draft rows, so a tab with drafts alone is not treated as empty.
            for (Ward ward:wardList){
                activity.addConsultation(ward);
                count++;
            }
            // With no rows, the generic consultation title replaces the one loadTabList set, and
            // the footer is hidden.
            if (count==0) {
                activity.getTxtSwitching().setText(activity.getString(R.string.title_consultation));
                activity.getNotHaveLayout().setVisibility(View.VISIBLE);
                activity.getTxtNotHave().setVisibility(View.VISIBLE);
                activity.getFooterLayout().setVisibility(View.GONE);
            } else {
                activity.getNotHaveLayout().setVisibility(View.GONE);
                activity.getTxtNotHave().setVisibility(View.GONE);
                activity.getFooterLayout().setVisibility(View.VISIBLE);
            }
            updateTopMenu();
            activity.refreshList();
            refreshViews();
        } catch (Exception e) {
            logger.error("Exception.", e);
        }
    }

    /**
     * Redraws the red-point and new-message indicators from whatever state the activity holds.
     */
    public void refreshViews() {
        activity.showRedPoints();
        activity.showNewMessages();
    }

    /**
     * The colors are ARGB ints: 0xff515459 is an opaque grey and 0xffffffff an opaque white.
     */
    public void setInvitedStatus(boolean invited) {
        logger.debug("Set invited.Status is {}.",invited);
        // Invited mode greys the all text, whites the unprocessed text and disables the invited
        // tab so it cannot be pressed again. Applied mode is the mirror image.
        if (invited) {
            activity.setInvited(true);
            activity.getTxtAll().setTextColor(0xff515459);
            activity.getTxtUnprocessed().setTextColor(0xffffffff);
            activity.getInvitedLayout().setEnabled(false);
            activity.getAppliedLayout().setEnabled(true);
            activity.getTxtSwitching().setText(activity.getString(R.string.title_invited_me));
        } else {
            activity.setInvited(false);
            activity.getTxtAll().setTextColor(0xffffffff);
            activity.getTxtUnprocessed().setTextColor(0xff515459);
            activity.getInvitedLayout().setEnabled(true);
            activity.getAppliedLayout().setEnabled(false);
            activity.getTxtSwitching().setText(activity.getString(R.string.title_applied_me));
        }
        // Every tab change also closes the menu, if it is open and not already closing.
        closeMenu();
    }

    public void closeMenu() {
        logger.debug("Close menu.");
        // menuClosing works as an in-progress guard. It is true from the start of the close
        // animation until it ends, so a second call in that window does nothing.
        if (activity.getMenuLayout().getVisibility() == View.VISIBLE && !activity.isMenuClosing()) {
            // The layout is hidden only in onAnimationEnd, so the menu stays visible while it
            // slides out.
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
            // Set right after the animation starts. onAnimationEnd clears it, and so does opening
            // the menu, which replaces this animation before it ends.
            activity.setMenuClosing(true);
        }
    }


    /**
     * Runs only when checkStatus is PASS_CHECK. On a new thread it loads the announcement list,
     * saves it to AnnouncementCache and tells announcementHandler to redraw. A null response, a
     * non-zero code or a JSON error leaves the cache as it was.
     */
    public void fetchAnnouncement() {
        logger.debug("Get announcement.");
        if ("PASS_CHECK".equals(SessionManager.checkStatus)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    JSONObject respJson = HttpRequester.requestJson(activity, "get", "https://api.consult.example/app/announcement", params, activity.loadHandler);
                    if (respJson != null) {
                        try {
                            int code = respJson.getInt("code");
                            logger.debug("Get announcement code is {}.",code);
                            if (code == 0) {
                                JSONObject dataObj = respJson.getJSONObject("data");
                                JSONArray array = dataObj.optJSONArray("announcementList");
                                AnnouncementCache.getInstance().saveList(array);
                                activity.announcementHandler.sendEmptyMessage(0);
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
     * Starts one background result check per record at status_finished. Records that a check marks
     * status_finished_server_success no longer match this query.
     */
    public void checkAddConsultationStatus() {
        logger.debug("Get add consultation status.");
        try {
            List<ConsultationRecord> records = SessionManager.getDataManager().getConsultationRecordDao().findByStatus("status_finished");
            logger.debug("Search size is {}.",records.size());
            for(ConsultationRecord r:records){
                checkConsultationResult(r);
            }
        }catch (Exception e){
            logger.error("Exception",e);
        }
    }
}
