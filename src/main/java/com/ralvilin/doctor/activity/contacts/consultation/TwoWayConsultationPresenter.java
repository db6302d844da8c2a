/*
 * Keeps a local cache of two-way consultations in step with the server and shows one of its two
 * kinds, invited or applied, in the activity's list. A load or refresh call starts a worker thread
 * that sends a GET flagged with isTwoWayConsultation and the last saved update time for this list.
 * parseConsultations then applies both kinds' deletions and updates to the two-way consultation
 * DAO and stores the new update time. A Handler message returns control to showConsultations,
 * which reads the cache, picks the tab and fills the list. forceRefresh carries the caller's flag
 * to that redraw as needSkip.
 */
package com.ralvilin.doctor.activity.contacts.consultation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.ContactProfileBean;
import com.ralvilin.doctor.activity.contacts.view.TwoWayConsultationActivity;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoWayConsultationPresenter {

    private static Logger LOGGER = LoggerFactory.getLogger(TwoWayConsultationPresenter.class);

    private JSONObject response;
    private TwoWayConsultationActivity activity;
    /**
     * Written by loadListData, refreshList and refreshListForced before a fetch, and read by
     * refreshHandler afterwards as the needSkip argument of showConsultations.
     */
    private boolean forceRefresh = false;


    // Redraws the list on the main thread once a sync has finished.
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Tab flag and forceRefresh are taken at delivery time, not when the fetch began;
                // any exception is swallowed.
                showConsultations(activity.isInvited(), forceRefresh);
            } catch (Exception ex) {
                // NOP.
            }
        }
    };


    /**
     * Only keeps the activity, which later supplies views, resources, preferences and the doctor
     * and hospital ids; no fetch starts here.
     */
    public TwoWayConsultationPresenter(TwoWayConsultationActivity activity) {
        LOGGER.debug("Initial.");
        this.activity = activity;
    }

    /**
     * Syncs one kind, tagged doctorType, into the two-way cache. A null block, or a missing array,
     * skips that part. A JSONException, for example getString(0) on an empty itemTitleList, ends
     * the loop and propagates, and rows already written remain.
     */
    private void syncConsultations(String doctorType, JSONObject consultations) throws JSONException {
        if (consultations == null) {
            return;
        }

        JSONArray dlist = consultations.optJSONArray("deletedConsultations");
        JSONArray ulist = consultations.optJSONArray("updatedConsultations");

        if (dlist != null) {
            for (int i = 0; i < dlist.length(); i++) {
                String consultationId = dlist.getString(i);

                SessionManager.getDataManager().getTwoWayConsultationDao().deleteConsultation(consultationId);
            }
        }

        // Deletions are applied before updates, so an id present in both lists survives with the
        // updated values.
        if (ulist != null) {
            for (int i = 0; i < ulist.length(); i++) {
                JSONObject jsonObject = ulist.getJSONObject(i);
                JSONObject patient = jsonObject.optJSONObject("patient");
                JSONObject patientHospital = jsonObject.optJSONObject("hospital");
                JSONObject appliedDoctor = jsonObject.optJSONObject("appliedDoctor");
                JSONObject invitedDoctor = jsonObject.optJSONObject("invitedDoctor");
                JSONObject appliedDoctorHospital = appliedDoctor.optJSONObject("hospital");
                JSONObject invitedDoctorHospital = invitedDoctor.optJSONObject("hospital");
                JSONArray items = jsonObject.optJSONArray("itemTitleList");

                ContactProfileBean builder = new ContactProfileBean();

                // The row is keyed by the consultation id plus the current doctor id, the pair
                // queryConsultationsById uses below. Timestamps become decimal strings, "0" when
                // missing. For itemTitleList ["A","B"], itemTitle gets "A" and itemTitleList the
                // text ["A","B"]. Unprocessed is true only for status exactly "UNANSWERED".
                // setState reads isRead, so it must stay after setRead: "read" true gives 1,
                // otherwise 0. Type carries "INVITED" or "APPLIED" for queryConsultationsByType.
                builder.setConsultationId(jsonObject.optString("id"))
                        .setMembersId(activity.getDoctorId())
                        .setCreationTime(String.valueOf(jsonObject.optLong("creationTime")))
                        .setUpdateTime(String.valueOf(jsonObject.optLong("updateTime")))
                        .setPurpose(jsonObject.optString("purpose"))
                        .setUnprocessed("UNANSWERED".equals(jsonObject.optString("status")))
                        .setCanCallPatient(jsonObject.optBoolean("canCallPatient"))
                        .setCanCallDoctor(jsonObject.optBoolean("canCallDoctor"))
                        .setItemTitle(items.getString(0))
                        .setItemTitleList(items.toString())
                        .setPatientId(patient.optString("id"))
                        .setPatientName(patient.optString("name"))
                        .setPatientAge(patient.optInt("age"))
                        .setPatientGender(patient.optString("gender"))
                        .setPatientPhone(patient.optString("phone"))
                        .setPatBedNo(patient.optString("patBedNo"))
                        .setAppliedDoctorId(appliedDoctor.optString("id"))
                        .setAppliedDoctorName(appliedDoctor.optString("name"))
                        .setAppliedDoctorIcon(appliedDoctor.optString("icon"))
                        .setAppliedDoctorTitle(appliedDoctor.optString("title"))
                        .setAppliedHospitalId(appliedDoctorHospital.optString("id"))
                        .setAppliedHospitalName(appliedDoctorHospital.optString("name"))
                        .setInvitedDoctorId(invitedDoctor.optString("id"))
                        .setInvitedDoctorName(invitedDoctor.optString("name"))
                        .setInvitedDoctorIcon(invitedDoctor.optString("icon"))
                        .setInvitedDoctorTitle(invitedDoctor.optString("title"))
                        .setInvitedHospitalId(invitedDoctorHospital.optString("id"))
                        .setInvitedHospitalName(invitedDoctorHospital.optString("name"))
                        .setConversationId(jsonObject.optString("conversationId"))
                        .setRead(jsonObject.optBoolean("read"))
                        .setPhotoUrl(jsonObject.optString("draft"))
                        .setInProgress(jsonObject.optBoolean("inProgress"))
                        .setStatus(jsonObject.optString("status"))
                        .setState(builder.isRead() ? 1 : 0)
                        .setHospitalId(patientHospital.optString("id"))
                        .setHospitalName(patientHospital.optString("name"))
                        .setEventsJson(jsonObject.optJSONArray("events"))
                        .setType(doctorType)
                        .setDraftUpdateTime(jsonObject.optLong("draftUpdateTime"));


                List<ContactProfileBean> qList = SessionManager.getDataManager().getTwoWayConsultationDao().queryConsultationsById(builder.getConsultationId(), activity.getDoctorId());

                // An existing row keeps its local rowId, hasEmr, hasDicom and canAddAdditionAdvice
                // values, and everything else is taken from the server.
                if (qList.size() > 0) {
                    builder.setRowId(qList.get(0).getRowId())
                            .setHasEmr(qList.get(0).isHasEmr())
                            .setHasDicom(qList.get(0).isHasDicom())
                            .setCanAddAdditionAdvice(qList.get(0).isCanAddAdditionAdvice());

                    SessionManager.getDataManager().getTwoWayConsultationDao().updateConsultation(builder);
                } else {
                    SessionManager.getDataManager().getTwoWayConsultationDao().insertConsultation(builder);
                }
            }
        }
    }

    /**
     * The map is new per call and gains updateTime, doctorId, hid and isTwoWayConsultation on the
     * worker thread, beside any caller key such as forceUpdate. The connecting text is set before
     * the thread starts, so callers must be on the UI thread.
     */
    private void fetchConsultationList(final Map<String, String> variables) {
        activity.getSwitchingTextView().setText(activity.getString(R.string.load_tips_connecting));

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Sends "0" until a sync has stored a server value under the two-way key.
                variables.put("updateTime", String.valueOf(getUpdateTime()));
                variables.put("doctorId", activity.getDoctorId());
                variables.put("hid", activity.getHospitalId());
                // Always "true" here, marking the request as two-way; the endpoint and the other
                // keys are the same as in the team list.
                variables.put("isTwoWayConsultation", "true");

                // Blocks this worker thread; a null response ends the run with no message and no
                // redraw.
                JSONObject response = HttpRequester.requestJson(activity, "get", "https://consult.example/app/consultation/list",
                        variables, activity.messageHandler3);

                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        LOGGER.debug("Get data result code is {}.", code);

                        // Only code 0 is parsed; any other code posts message 2007 and leaves the
                        // cache and the stored update time as they were.
                        if (code == 0) {
                            JSONObject data = response.getJSONObject("data");
                            parseConsultations(data);
                        } else {
                            activity.messageHandler3.sendEmptyMessage(2007);
                        }
                    } catch (JSONException ex) {
                        // Covers JSONExceptions from the envelope and from parseConsultations.
                        // saveUpdateTime is the last step there, so after a failure the next fetch
                        // repeats from the previous update time.
                        activity.messageHandler3.sendEmptyMessage(1002);
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Executes on the worker thread and is synchronized so overlapping fetches write their deltas
     * in turn. INVITED is synced first, then APPLIED. A throw from either sync skips both the
     * redraw message and saveUpdateTime.
     */
    private synchronized void parseConsultations(JSONObject data) throws JSONException {
        LOGGER.debug("Parse consultation.");

        JSONObject invited = data.optJSONObject("invitedConsultations");
        JSONObject applied = data.optJSONObject("appliedConsultations");

        syncConsultations("INVITED", invited);
        syncConsultations("APPLIED", applied);
        SessionManager.loggedIn = true;

        refreshHandler.sendEmptyMessage(0);
        activity.dismissProgressDialog();

        // When the response has no updateTime, 0 is stored and the next request sends "0".
        saveUpdateTime(data.optLong("updateTime"));
    }

    /**
     * Picks one kind from the cache and moves the tab to match, using the patient name in the
     * title. With needSkip true, isInvited is honored, and an empty invited list, or isInvited
     * false, selects applied and returns APPLIED rows even if empty. With needSkip false,
     * isInvited is ignored and INVITED wins when it has rows. Example: needSkip true, isInvited
     * true, 0 invited and 2 applied rows gives the applied tab with 2 rows.
     */
    private List<ContactProfileBean> loadCachedConsultations(boolean isInvited, boolean needSkip) {
        List<ContactProfileBean> contacts = null;
        if (needSkip) {
            if (isInvited) {
                setTabSelected(true);
                activity.getSwitchingTextView().setText(String.format(activity.getString(R.string.txt_invited), activity.getPatientName()));
                contacts = SessionManager.getDataManager().getTwoWayConsultationDao().queryConsultationsByType("INVITED", activity.getDoctorId());
            }

            // contacts is still null when isInvited is false, which routes that case to the
            // applied tab.
            if (contacts == null || contacts.size() == 0) {
                setTabSelected(false);
                activity.getSwitchingTextView().setText(String.format(activity.getString(R.string.txt_applied), activity.getPatientName()));
                contacts = SessionManager.getDataManager().getTwoWayConsultationDao().queryConsultationsByType("APPLIED", activity.getDoctorId());
            }
        } else {
            contacts = SessionManager.getDataManager().getTwoWayConsultationDao().queryConsultationsByType("INVITED", activity.getDoctorId());

            if (contacts.size() == 0) {
                contacts = SessionManager.getDataManager().getTwoWayConsultationDao().queryConsultationsByType("APPLIED", activity.getDoctorId());

                // With both kinds empty the tab is left unchanged and the empty list is returned.
                if (contacts.size() != 0) {
                    activity.getSwitchingTextView().setText(String.format(activity.getString(R.string.txt_applied), activity.getPatientName()));
                    setTabSelected(false);
                }
            } else {
                activity.getSwitchingTextView().setText(String.format(activity.getString(R.string.txt_invited), activity.getPatientName()));
                setTabSelected(true);
            }
        }

        return contacts;
    }

    private void startFetch() {
        Map<String, String> variables = new HashMap<>();
        fetchConsultationList(variables);
    }

    /**
     * Calls updateSwitching with null only when both kinds have rows, otherwise with "ELSE".
     */
    private void refreshTitleState() {
        List<ContactProfileBean> invited = SessionManager.getDataManager().getTwoWayConsultationDao().queryConsultationsByType("INVITED", activity.getDoctorId());
        List<ContactProfileBean> applied = SessionManager.getDataManager().getTwoWayConsultationDao().queryConsultationsByType("APPLIED", activity.getDoctorId());

        if (invited.size() > 0 && applied.size() > 0) {
            activity.updateSwitching(null);
        } else {
            activity.updateSwitching("ELSE");
        }
    }

    /**
     * The "TWO_WAY_" prefix keeps this sync point apart from the team list's key in the same
     * "user_info" file. Example: doctor "d1" at hospital "h2" reads "TWO_WAY_d1_h2update_time", 0
     * when absent.
     */
    private long getUpdateTime() {
        LOGGER.debug("Get update time;");
        SharedPreferences preferences = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        long updateTime = preferences.getLong("TWO_WAY_" + activity.getDoctorId() + "_" + activity.getHospitalId() + "update_time", 0);
        LOGGER.debug("UpdateTime is {}.", updateTime);

        return updateTime;
    }



    /**
     * Resets forceRefresh, so the following redraw uses needSkip false and the cache decides the
     * tab.
     */
    public void loadListData() {
        LOGGER.debug("Get list data.");

        forceRefresh = false;

        startFetch();
    }

    /**
     * Stores under the key getUpdateTime reads; apply updates memory immediately and persists
     * asynchronously.
     */
    public void saveUpdateTime(long updateTime) {
        LOGGER.debug("Save update time;It is {}.", updateTime);
        SharedPreferences preferences = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("TWO_WAY_" + activity.getDoctorId() + "_" + activity.getHospitalId() + "update_time", updateTime);
        editor.apply();
    }

    /**
     * Opening clears menuClosing before starting the in animation, so a later closeMenu is allowed
     * to animate out.
     */
    public void onMenuClick(View view) {
        switch (view.getId()) {
            case R.id.imgBtnSwitching:
            case R.id.txtSwitching:
                LOGGER.debug("On click open menu.");
                activity.getMenuLayout().setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.menu_in);

                activity.setMenuClosing(false);
                activity.getMenuLayout().startAnimation(animation);
                break;
            case R.id.llApplied:
                LOGGER.debug("On click unprocessed consultation.");
                //友盟统计事件
                UmengTracker.getInstance().onEvent(activity, "click_switch_progress");
                // needSkip true shows APPLIED rows even when INVITED has some; the list then
                // scrolls to the top.
                setTabSelected(false);
                showConsultations(false, true);

                if (activity.getListView() != null) {
                    activity.getListView().getRefreshableView().setSelection(0);
                }
                break;
            case R.id.llInvited:
                LOGGER.debug("On click all consultation..");

                //友盟统计事件
                UmengTracker.getInstance().onEvent(activity, "click_switch_all");

                EventTracker.getInstance().trackEvent(activity, "邀请我的");
                setTabSelected(true);
                // If INVITED is empty, loadCachedConsultations still switches to the applied tab.
                showConsultations(true, true);

                if (activity.getListView() != null) {
                    activity.getListView().getRefreshableView().setSelection(0);
                }
                break;
        }
    }

    /**
     * refresh becomes needSkip for the redraw: true follows the activity's tab, false lets the
     * cache pick.
     */
    public void refreshList(boolean refresh) {
        LOGGER.debug("Initiative get list data.");
        forceRefresh = refresh;
        startFetch();
    }

    /**
     * Same as refreshList plus a forceUpdate query key set to "true" or "false".
     */
    public void refreshListForced(boolean refresh, boolean forceUpdate) {
        LOGGER.debug("Initiative get list data.Force update status is {}.", forceUpdate);
        forceRefresh = refresh;
        Map<String, String> variables = new HashMap<>();
        variables.put("forceUpdate", String.valueOf(forceUpdate));
        fetchConsultationList(variables);
    }

    public void release() {
    }

    /**
     * Sets the invited flag that refreshHandler reads, swaps the colors of the two label views and
     * disables the selected tab's layout so only the other accepts taps. It then writes the
     * switching text with the patient name and closes the menu.
     */
    public void setTabSelected(boolean invited) {
        if (invited) {
            activity.setInvited(true);
            activity.getAllTextView().setTextColor(0xff515459);
            activity.getUnprocessedTextView().setTextColor(0xffffffff);
            activity.getAppliedLayout().setEnabled(true);
            activity.getInvitedLayout().setEnabled(false);
            activity.getSwitchingTextView().setText(String.format(activity.getString(R.string.txt_invited), activity.getPatientName()));
        } else {
            activity.setInvited(false);
            activity.getAllTextView().setTextColor(0xffffffff);
            activity.getUnprocessedTextView().setTextColor(0xff515459);
            activity.getAppliedLayout().setEnabled(false);
            activity.getInvitedLayout().setEnabled(true);
            activity.getSwitchingTextView().setText(String.format(activity.getString(R.string.txt_applied), activity.getPatientName()));
        }

        closeMenu();
    }

    /**
     * Redraws from the cache only. Failures are logged and swallowed, and the empty case shows the
     * placeholder views and hides the footer.
     */
    public void showConsultations(boolean isInvited, boolean needSkip) {
        LOGGER.debug("Refresh data.");

        try {

            int count = 0;
            activity.clearConsultations();

            List<ContactProfileBean> contacts = loadCachedConsultations(isInvited, needSkip);

            for (ContactProfileBean builder : contacts) {
                activity.addConsultation(builder);
                count = count + 1;
            }

            if (count == 0) {
                // This generic title replaces the tab text loadCachedConsultations set a moment
                // earlier.
                activity.getSwitchingTextView().setText(activity.getString(R.string.title_consultation));
                activity.getNotHaveLayout().setVisibility(View.VISIBLE);
                activity.getNotHaveTextView().setVisibility(View.VISIBLE);
                activity.getFooterLayout().setVisibility(View.GONE);
            } else {
                activity.getNotHaveLayout().setVisibility(View.GONE);
                activity.getNotHaveTextView().setVisibility(View.GONE);
                activity.getFooterLayout().setVisibility(View.VISIBLE);
            }


            refreshTitleState();

            activity.refreshList();

        } catch (Exception ex) {
            LOGGER.error("Exception.", ex);
        }
    }


    /**
     * menuClosing marks an out-animation in progress. It is set when the animation starts and
     * cleared when it ends, so calls in between don't restart it, and the menu stays visible until
     * the end.
     */
    public void closeMenu() {
        LOGGER.debug("Close menu.");
        if (activity.getMenuLayout().getVisibility() == View.VISIBLE && !activity.isMenuClosing()) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.menu_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding waits for the end of the animation; clearing the flag here lets the
                    // next open and close cycle run.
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

}
