/*
 * Keeps a local cache of team consultations in step with the server and shows one of its two
 * kinds, invited or applied, in the activity's list. A load or refresh call starts a worker thread
 * that sends a GET carrying the last saved update time. parseConsultations then applies the
 * deleted and updated entries of both kinds to the team consultation DAO and stores the server's
 * new update time. A Handler message brings control back to showConsultations, which reads the
 * cache, picks the tab, fills the list and sets the empty state. The forceRefresh field carries
 * the caller's flag across that hop, where it is used as needSkip.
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
import com.ralvilin.doctor.activity.contacts.bean.DoctorProfileBuilder;
import com.ralvilin.doctor.activity.contacts.view.TeamMembersConsultationActivity;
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

public class TeamMembersConsultationPresenter {

    private static Logger LOGGER = LoggerFactory.getLogger(TeamMembersConsultationPresenter.class);

    private JSONObject response;
    private TeamMembersConsultationActivity activity;
    /**
     * Written by loadListData, refreshList and refreshListForced before a fetch, and read by
     * refreshHandler after it as the needSkip argument of showConsultations.
     */
    private boolean forceRefresh = false;


    // Redraws the list on the main thread once a sync has finished.
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // The activity's tab flag and forceRefresh are read when the message arrives, not
                // when the fetch began; any exception is swallowed.
                showConsultations(activity.isInvited(), forceRefresh);
            } catch (Exception ex) {
                // NOP.
            }
        }
    };


    /**
     * Only stores the activity, which later supplies views, resources, preferences and the doctor
     * and hospital ids; nothing is fetched until a load or refresh method runs.
     */
    public TeamMembersConsultationPresenter(TeamMembersConsultationActivity activity) {
        LOGGER.debug("Initial.");
        this.activity = activity;
    }

    /**
     * Applies one kind's delta, tagged doctorType, to the cache. A null block, or a block missing
     * one of the two arrays, skips that part. A JSONException, such as getString(0) on an empty
     * itemTitleList, stops the loop and propagates, and entries written before it stay cached.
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

                SessionManager.getDataManager().getTeamConsultationDao().deleteConsultation(consultationId);
            }
        }

        // Deletions run first, so an id listed as both deleted and updated ends up stored with the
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

                DoctorProfileBuilder builder = new DoctorProfileBuilder();

                // The row is keyed by the consultation id plus the current doctor id, the same
                // pair queryConsultationsById uses below. Timestamps become decimal strings, "0"
                // when missing. For itemTitleList ["A","B"], itemTitle gets "A" and itemTitleList
                // the text ["A","B"]. Unprocessed is true only for status exactly "UNANSWERED".
                // setState reads isRead, so it must stay after setRead: "read" true gives 1, false
                // or missing gives 0. Type carries "INVITED" or "APPLIED", which
                // queryConsultationsByType filters on.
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
                        .setNickname(jsonObject.optString("draft"))
                        .setInProgress(jsonObject.optBoolean("inProgress"))
                        .setStatus(jsonObject.optString("status"))
                        .setState(builder.isRead() ? 1 : 0)
                        .setHospitalId(patientHospital.optString("id"))
                        .setHospitalName(patientHospital.optString("name"))
                        .setEvents(jsonObject.optJSONArray("events"))
                        .setType(doctorType)
                        .setDraftUpdateTime(jsonObject.optLong("draftUpdateTime"));


                List<DoctorProfileBuilder> qList = SessionManager.getDataManager().getTeamConsultationDao().queryConsultationsById(builder.getConsultationId(), activity.getDoctorId());

                // An existing row keeps its local rowId, hasEmr, hasDicom and canAddAdditionAdvice
                // values, and everything else is taken from the server.
                if (qList.size() > 0) {
                    builder.setRowId(qList.get(0).getRowId())
                            .setHasEmr(qList.get(0).isHasEmr())
                            .setHasDicom(qList.get(0).isHasDicom())
                            .setCanAddAdditionAdvice(qList.get(0).isCanAddAdditionAdvice());

                    SessionManager.getDataManager().getTeamConsultationDao().updateConsultation(builder);
                } else {
                    SessionManager.getDataManager().getTeamConsultationDao().insertConsultation(builder);
                }
            }
        }
    }

    /**
     * The map is created per call and gains updateTime, doctorId and hid on the worker thread,
     * next to any key the caller put in, such as forceUpdate. The connecting text is set on the
     * calling thread before the worker starts, so this runs on the UI thread.
     */
    private void fetchConsultationList(final Map<String, String> variables) {
        activity.getSwitchingText().setText(activity.getString(R.string.load_tips_connecting));

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With no saved sync point this sends "0"; after a sync it sends the server value
                // stored by saveUpdateTime.
                variables.put("updateTime", String.valueOf(getUpdateTime()));
                variables.put("doctorId", activity.getDoctorId());
                variables.put("hid", activity.getHospitalId());

                // The request runs synchronously on this worker thread; a null result ends the run
                // with no message and no redraw.
                JSONObject response = HttpRequester.requestJson(activity, "get", "https://consult.example/app/consultation/list",
                        variables, activity.messageHandler2);

                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        LOGGER.debug("Get data result code is {}.", code);

                        // Only code 0 is parsed; any other code sends message 2007 and leaves the
                        // cache and the stored update time unchanged.
                        if (code == 0) {
                            JSONObject data = response.getJSONObject("data");
                            parseConsultations(data);
                        } else {
                            activity.messageHandler2.sendEmptyMessage(2007);
                        }
                    } catch (JSONException ex) {
                        // Catches JSONExceptions from the envelope and from parseConsultations.
                        // Because saveUpdateTime runs last there, a failed sync keeps the old
                        // update time, and the next fetch asks again from that point.
                        activity.messageHandler2.sendEmptyMessage(1002);
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Runs on the worker thread; synchronized so two overlapping fetches apply their deltas one
     * after the other. INVITED is synced before APPLIED. If either sync throws, neither the redraw
     * message nor saveUpdateTime is reached.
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

        // A missing updateTime reads as 0, so 0 is stored and the next request sends "0" again.
        saveUpdateTime(data.optLong("updateTime"));
    }

    /**
     * Reads one kind from the cache and moves the tab to match. With needSkip true, isInvited is
     * honored, and an empty invited list, or isInvited false, selects applied and returns the
     * APPLIED rows even if empty. With needSkip false, isInvited is not read: INVITED wins when it
     * has rows. Example: needSkip false with 0 invited and 3 applied rows gives the applied tab
     * and 3 rows.
     */
    private List<DoctorProfileBuilder> loadCachedConsultations(boolean isInvited, boolean needSkip) {
        List<DoctorProfileBuilder> contacts = null;
        if (needSkip) {
            if (isInvited) {
                setTabSelected(true);
                activity.getSwitchingText().setText(String.format(activity.getString(R.string.txt_invited), activity.getDoctorName()));
                contacts = SessionManager.getDataManager().getTeamConsultationDao().queryConsultationsByType("INVITED", activity.getDoctorId());
            }

            if (contacts == null || contacts.size() == 0) {
                setTabSelected(false);
                activity.getSwitchingText().setText(String.format(activity.getString(R.string.txt_applied), activity.getDoctorName()));
                contacts = SessionManager.getDataManager().getTeamConsultationDao().queryConsultationsByType("APPLIED", activity.getDoctorId());
            }
        } else {
            contacts = SessionManager.getDataManager().getTeamConsultationDao().queryConsultationsByType("INVITED", activity.getDoctorId());

            if (contacts.size() == 0) {
                contacts = SessionManager.getDataManager().getTeamConsultationDao().queryConsultationsByType("APPLIED", activity.getDoctorId());

                // When both kinds are empty neither branch touches the tab, and the empty list is
                // returned.
                if (contacts.size() != 0) {
                    activity.getSwitchingText().setText(String.format(activity.getString(R.string.txt_applied), activity.getDoctorName()));
                    setTabSelected(false);
                }
            } else {
                activity.getSwitchingText().setText(String.format(activity.getString(R.string.txt_invited), activity.getDoctorName()));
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
     * Passes null only when both kinds have cached rows; one or both empty gives "ELSE".
     */
    private void refreshTitleState() {
        List<DoctorProfileBuilder> invited = SessionManager.getDataManager().getTeamConsultationDao().queryConsultationsByType("INVITED", activity.getDoctorId());
        List<DoctorProfileBuilder> applied = SessionManager.getDataManager().getTeamConsultationDao().queryConsultationsByType("APPLIED", activity.getDoctorId());

        if (invited.size() > 0 && applied.size() > 0) {
            activity.setSwitchingState(null);
        } else {
            activity.setSwitchingState("ELSE");
        }
    }

    /**
     * Reads from "user_info" under a per doctor and hospital key, 0 when absent. Example: doctor
     * "d1" at hospital "h2" uses "d1_h2update_time".
     */
    private long getUpdateTime() {
        LOGGER.debug("Get update time;");
        SharedPreferences preferences = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        long updateTime = preferences.getLong(activity.getDoctorId() + "_" + activity.getHospitalId() + "update_time", 0);
        LOGGER.debug("UpdateTime is {}.", updateTime);

        return updateTime;
    }



    /**
     * Clears forceRefresh, so the redraw after this fetch uses needSkip false and lets the cache
     * pick the tab.
     */
    public void loadListData() {
        LOGGER.debug("Get list data.");

        forceRefresh = false;

        startFetch();
    }

    /**
     * Writes the key getUpdateTime reads. apply updates the in-memory preferences at once and
     * saves to disk in the background.
     */
    public void saveUpdateTime(long updateTime) {
        LOGGER.debug("Save update time;It is {}.", updateTime);
        SharedPreferences preferences = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(activity.getDoctorId() + "_" + activity.getHospitalId() + "update_time", updateTime);
        editor.apply();
    }

    /**
     * Opening the menu clears menuClosing first, so a later closeMenu can start its out animation
     * again.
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
                // needSkip true forces APPLIED rows even when INVITED has some; the list then
                // scrolls to its first row.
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
                // Even here an empty INVITED list makes loadCachedConsultations fall back to the
                // applied tab.
                showConsultations(true, true);

                if (activity.getListView() != null) {
                    activity.getListView().getRefreshableView().setSelection(0);
                }
                break;
        }
    }

    /**
     * The redraw after this fetch uses refresh as needSkip: true follows the activity's current
     * tab, false lets the cache choose.
     */
    public void refreshList(boolean refresh) {
        LOGGER.debug("Initiative get list data.");
        forceRefresh = refresh;
        startFetch();
    }

    /**
     * Like refreshList, but also sends forceUpdate as "true" or "false".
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
     * Sets the activity flag that refreshHandler reads, swaps the two label colors and disables
     * the selected tab's layout so only the other one takes taps. Then it writes the switching
     * text with the doctor name and closes the menu.
     */
    public void setTabSelected(boolean invited) {
        if (invited) {
            activity.setInvited(true);
            activity.getInvitedLabel().setTextColor(0xff515459);
            activity.getAppliedLabel().setTextColor(0xffffffff);
            activity.getAppliedLayout().setEnabled(true);
            activity.getInvitedLayout().setEnabled(false);
            activity.getSwitchingText().setText(String.format(activity.getString(R.string.txt_invited), activity.getDoctorName()));
        } else {
            activity.setInvited(false);
            activity.getInvitedLabel().setTextColor(0xffffffff);
            activity.getAppliedLabel().setTextColor(0xff515459);
            activity.getAppliedLayout().setEnabled(false);
            activity.getInvitedLayout().setEnabled(true);
            activity.getSwitchingText().setText(String.format(activity.getString(R.string.txt_applied), activity.getDoctorName()));
        }

        closeMenu();
    }

    /**
     * Rebuilds the list from the cache alone, with no network call. An exception anywhere is
     * logged and not rethrown.
     */
    public void showConsultations(boolean isInvited, boolean needSkip) {
        LOGGER.debug("Refresh data.");

        try {

            int count = 0;
            activity.clearConsultations();

            List<DoctorProfileBuilder> contacts = loadCachedConsultations(isInvited, needSkip);

            for (DoctorProfileBuilder builder : contacts) {
                activity.addItem(builder);
                count = count + 1;
            }

            if (count == 0) {
                // The generic title overrides the tab text that loadCachedConsultations just set.
                activity.getSwitchingText().setText(activity.getString(R.string.title_consultation));
                activity.getEmptyLayout().setVisibility(View.VISIBLE);
                activity.getEmptyText().setVisibility(View.VISIBLE);
                activity.getFooterLayout().setVisibility(View.GONE);
            } else {
                activity.getEmptyLayout().setVisibility(View.GONE);
                activity.getEmptyText().setVisibility(View.GONE);
                activity.getFooterLayout().setVisibility(View.VISIBLE);
            }


            refreshTitleState();

            activity.notifyListChanged();

        } catch (Exception ex) {
            LOGGER.error("Exception.", ex);
        }
    }


    /**
     * Hides the menu through its out animation. menuClosing stays true from the animation's start
     * until its end, so repeated calls, such as those from setTabSelected, don't restart it, and a
     * menu that is not visible is left alone.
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
