/*
 * Keeps the local ward, consultation info and addition-advice tables in step with the server for
 * the logged-in user, in two chained stages. fetchIdList sends the stored update time, and its
 * response goes through parseConsultation, which applies deletions and placeholder rows for both
 * categories, broadcasts the unprocessed counts, saves the new update time and then calls
 * queryConsultations. queryConsultations takes up to 10 stored wards of one role, INVITED before
 * APPLIED, requests their details, writes wards, info records and addition advices, and about a
 * second later runs itself again through continueHandler. The fetchingIds and queryingData flags
 * keep a second request of the same kind from starting while one is in flight, and all callers
 * share the instance from getInstance.
 */
package com.ralvilin.doctor.activity.main.presenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationInfo;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomDownloader;
import com.ralvilin.doctor.activity.conversation.bean.ListenState;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-stage sync. fetchIdList asks for consultation ids changed since the stored update time and
 * writes placeholder Ward rows (infoPending true, hasInfo false). queryConsultations then loads full
 * details in batches of up to 10 and rewrites those rows (infoPending false, hasInfo true). It
 * repeats until queryByType returns nothing for either category.
 */
public class ConsultationSync {

    private static Logger logger = LoggerFactory.getLogger(ConsultationSync.class);
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ConsultationSync instance;
    /**
     * Unprocessed counts taken from the last id-list response, one per category. They are zeroed
     * before each id-list request and again right after parseConsultation broadcasts them.
     */
    private int invitedUnprocessedCount, appliedUnprocessedCount;
    /**
     * fetchingIds is true while an id-list request is outstanding. queryingData is true while a
     * detail batch is in flight or its one-second continuation is pending. broadcastSent stops a
     * second refresh broadcast and continuation from being scheduled before the first delayed run
     * clears it.
     */
    private boolean fetchingIds, queryingData=false, broadcastSent=false;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, so
     * the instance must first be created on a thread that has a looper.
     */
    private Handler mainHandler=new Handler();
    /**
     * Written by getUpdateTime. It is false when no update time was stored for this user, which
     * parseConsultation treats as a first sync.
     */
    private boolean hasUpdateTime=true;

    /**
     * The key is the user id followed by "update_time", so each user keeps a separate sync point.
     * apply() writes asynchronously.
     */
    private void saveUpdateTime(long time) {
        logger.debug("Save update time;It is {}.", time);
        SharedPreferences.Editor editor = SessionManager.getSharedPrefs(App.getInstance()).edit();
        editor.putLong(SessionManager.userId + "update_time", time);
        editor.apply();
    }

    /**
     * Because dispatchMessage is overridden, every message sent here, whatever its what value,
     * runs queryConsultations on this handler's thread after the default dispatch.
     */
    private Handler continueHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            logger.debug("Continue query ids data.");
            queryConsultations();
        }
    };


    /**
     * Applies one category block from the id-list response: it stores newUnprocessedCount (0 when
     * absent), deletes the listed consultations, then marks or inserts placeholders. It is
     * synchronized on the instance. Any exception is logged and ends the block, and rows already
     * changed stay changed.
     */
    private synchronized void applyChanges(String category, JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            // Any category other than INVITED is counted as applied.
            if ("INVITED".equals(category)) {
                invitedUnprocessedCount = data.optInt("newUnprocessedCount");
            } else {
                appliedUnprocessedCount = data.optInt("newUnprocessedCount");
            }
            // Deletions run before updates, so an id that appears in both lists ends as a
            // placeholder row.
            JSONArray ids = data.optJSONArray("deletedConsultations");
            JSONArray newWards = data.optJSONArray("updatedConsultations");
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    SessionManager.getDataManager().getWardDao().deleteById(id);
                    SessionManager.getDataManager().getConsultationExtraDao().deleteByConsultationId(id);
                }
            }
            if (newWards != null) {
                for (int i = 0; i < newWards.length(); i++) {
                    JSONObject obj = newWards.optJSONObject(i);
                    if (obj != null) {
                        String id = obj.optString("id");
                        // The key "crateTime" is read as written. A missing value gives 0, which
                        // is stored as "0".
                        long createTime = obj.optLong("crateTime");
                        List<Ward> targetWard = SessionManager.getDataManager().getWardDao().queryById(id);
                        // A known row only gets its infoPending flag set; its hasInfo flag is kept.
                        if (targetWard.size() > 0) {
                            SessionManager.getDataManager().getWardDao().updateFlags(id, true, targetWard.get(0).isHasInfo());
                        } else {
                            // A new placeholder stores the id, the creation time and the category
                            // as role, which queryByType selects on.
                            Ward ward = new Ward();
                            ward.setConsultationId(id)
                                    .setCreationTime(String.valueOf(createTime))
                                    .setRole(category)
                                    .setInfoPending(true)
                                    .setHasInfo(false);
                            SessionManager.getDataManager().getWardDao().insert(ward);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Order matters here. Both blocks are applied, then the counts are broadcast, then the update
     * time is saved, and only then are the counts zeroed and the detail stage started.
     */
    private void parseConsultation(JSONObject json) throws JSONException {
        logger.debug("Parse consultation.");
        applyChanges("INVITED", json.optJSONObject("invitedConsultations"));
        applyChanges("APPLIED", json.optJSONObject("appliedConsultations"));
        SessionManager.loggedIn = true;
        // Clearing the guard before the broadcast and the detail stage lets a new fetchIdList
        // start as soon as the rows are written.
        fetchingIds = false;
        Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_MAIN_IDS_LIST);
        Bundle bundle = new Bundle();
        // With no stored update time (the first sync) the broadcast carries zero counts instead of
        // counts that may cover the whole history.
        if(hasUpdateTime) {
            bundle.putInt("count", invitedUnprocessedCount);
            bundle.putInt("reqCount", appliedUnprocessedCount);
        }else{
            bundle.putInt("count", 0);
            bundle.putInt("reqCount", 0);
        }
        intent.putExtra("data", bundle);
        App.getInstance().sendBroadcast(intent);
        // optLong gives 0 when updateTime is missing. The next getUpdateTime then reads 0, so the
        // next fetch sends 0 and broadcasts zero counts again.
        saveUpdateTime(json.optLong("updateTime"));
        invitedUnprocessedCount = 0;
        appliedUnprocessedCount = 0;
        // Starts the detail stage. It returns at once if a batch is already running.
        queryConsultations();
    }

    /**
     * Not synchronized, so two threads reaching this check together could each create an instance.
     */
    public static ConsultationSync getInstance() {
        if (instance == null) {
            instance = new ConsultationSync();
        }
        return instance;
    }

    /**
     * Reads the stored update time, defaulting to 0, and sets hasUpdateTime as a side effect, e.g.
     * a stored 0 or no entry sets it false.
     */
    private long getUpdateTime() {
        logger.debug("Get update time;");
        long updateTime=SessionManager.getSharedPrefs(App.getInstance()).getLong(SessionManager.userId + "update_time", 0);
        logger.debug("It is {}.",updateTime);
        if(updateTime==0){
            hasUpdateTime=false;
        }else{
            hasUpdateTime=true;
        }
        return updateTime;
    }

    /**
     * Does nothing while a fetch is pending or when no user is logged in. The caller's params map
     * gets an updateTime entry added. The handler, when given, receives 2007 on request failure
     * and 1002 when parsing throws. It gets no message on success or on a null body.
     */
    public synchronized void fetchIdList(Map<String, String> params, final Handler handler) {
        logger.debug("Get ids list.Status is {}.", fetchingIds);
        if (!fetchingIds) {
            if (!SessionManager.loggedIn) {
                fetchingIds = false;
            } else {
                fetchingIds = true;
                // The counts are cleared before the request so an earlier sync's values cannot
                // leak into this broadcast.
                invitedUnprocessedCount = 0;
                appliedUnprocessedCount = 0;
                params.put("updateTime", String.valueOf(getUpdateTime()));
                HttpClient2.request(App.getInstance(), "https://api.consult.example/app/consultation/id-list", params, new ResponseCallback2<JSONObject>() {
                    @Override
                    public void onFailure(int code) {
                        fetchingIds = false;
                        if (handler != null) {
                            handler.sendEmptyMessage(2007);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            // A null body clears the guard without notifying the handler and
                            // without touching stored rows.
                            if (json == null) {
                                fetchingIds = false;
                            } else {
                                // getJSONObject throws when "data" is absent, which reaches the
                                // catch below and sends 1002.
                                parseConsultation(json.getJSONObject("data"));
                            }
                        } catch (Exception e) {
                            logger.error("Exception", e);
                            fetchingIds = false;
                            if (handler != null) {
                                handler.sendEmptyMessage(1002);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the guard directly. Setting it true blocks fetchIdList until something sets it false
     * again.
     */
    public void setFetchingIds(boolean fetchingIds) {
        this.fetchingIds = fetchingIds;
    }

    public boolean isQueryingData() {
        return queryingData;
    }

    public boolean isFetchingIds() {
        return fetchingIds;
    }

    /**
     * Runs one detail batch per call and is re-entered through continueHandler. It does nothing
     * while queryingData is set or when no user is logged in.
     */
    public void queryConsultations() {
        logger.debug("Query ids.Is get data:{}.",queryingData);
        if (!queryingData) {
            if (!SessionManager.loggedIn) {
                queryingData = false;
            } else {
                queryingData = true;
                boolean isInvite = true;
                // INVITED wards are taken first. APPLIED wards are queried only when the INVITED
                // query returns no rows, so APPLIED batches wait until INVITED batches stop
                // coming.
                List<Ward> idList = SessionManager.getDataManager().getWardDao().queryByTypeWithInfo("INVITED", 10);
                if (idList.size() == 0) {
                    isInvite = false;
                    idList = SessionManager.getDataManager().getWardDao().queryByTypeWithInfo("APPLIED", 10);
                }
                // An empty result for both roles is where the repeating loop ends.
                if (idList.size() == 0) {
                    logger.debug("Not update data.");
                    queryingData = false;
                } else {
                    // The consultation ids are sent as a JSON array string, e.g.
                    // ["a","b"].
                    JSONArray ids = new JSONArray();
                    for (Ward ward : idList) {
                        ids.put(ward.getConsultationId());
                    }
                    // The request carries the id array and which category the ids belong to.
                    Map<String, String> wardParams = new HashMap<>();
                    wardParams.put("ids", ids.toString());
                    wardParams.put("isInvite", String.valueOf(isInvite));
                    // isInvite is reassigned above, so it is copied to a final local for use
                    // inside the anonymous callback.
                    final boolean invite = isInvite;
                    HttpClient2.request(App.getInstance(), "https://api.consult.example/app/consultation/query-by-id", wardParams, new ResponseCallback2<JSONObject>() {
                        @Override
                        public void onFailure(int code) {
                            logger.error("Failed.Code is {}.", code);
                            // A failed request clears the guard but schedules nothing, so the loop
                            // resumes only when queryConsultations is called again.
                            queryingData = false;
                        }

                        @Override
                        public void onSuccess(JSONObject json) {
                            logger.debug("Get data success.");
                            if (json != null) {
                                try {
                                    JSONObject data = json.optJSONObject("data");
                                    // A response without "data" ends the loop for now, with
                                    // nothing written and no continuation.
                                    if (data == null) {
                                        logger.debug("Consultation data is null.");
                                        queryingData = false;
                                        return;
                                    }
                                    JSONArray wardArr = data.optJSONArray("consultations");
                                    if (wardArr != null) {
                                        // Each consultation object is written on its own. Null
                                        // entries in the array are skipped.
                                        for (int i = 0; i < wardArr.length(); i++) {
                                            JSONObject obj = wardArr.optJSONObject(i);
                                            if (obj != null) {
                                                JSONObject patient = obj.optJSONObject("patient");
                                                JSONObject hospital = obj.optJSONObject("hospital");
                                                JSONObject appliedDoctor = obj.optJSONObject("appliedDoctor");
                                                JSONObject invitedDoctor = obj.optJSONObject("invitedDoctor");
                                                // patient, hospital, both doctor objects, both
                                                // doctors' hospitals, itemTitleList and both depts
                                                // arrays are expected. A missing one causes a
                                                // NullPointerException that the outer catch handles,
                                                // which ends the batch without a broadcast or
                                                // continuation.
                                                JSONObject appliedHospitalObj = appliedDoctor.optJSONObject("hospital");
                                                JSONObject invitedHospital = invitedDoctor.optJSONObject("hospital");
                                                JSONArray itemTitleList = obj.optJSONArray("itemTitleList");
                                                JSONArray appliedDoctorDepts = appliedDoctor.optJSONArray("depts");
                                                JSONArray invitedDoctorDepts = invitedDoctor.optJSONArray("depts");
                                                Ward ward = new Ward();
                                                // setReadState reads read, so setRead must stay
                                                // earlier in this chain.
                                                ward.setConsultationId(obj.optString("id"))
                                                        .setCreationTime(String.valueOf(obj.optLong("creationTime")))
                                                        .setUpdateTime(String.valueOf(obj.optLong("updateTime")))
                                                        .setPurpose(obj.optString("purpose"))
                                                        .setUnprocessed("UNANSWERED".equals(obj.optString("status")))
                                                        .setHasNewMedias(obj.optBoolean("hasNewMedias"))
                                                        .setHasNewDicom(obj.optBoolean("hasNewDicom"))
                                                        .setHasNewEmr(obj.optBoolean("hasNewEmr"))
                                                        .setCanCallPatient(obj.optBoolean("canCallPatient"))
                                                        .setCanCallDoctor(obj.optBoolean("canCallDoctor"))
                                                        .setItemTitle(itemTitleList.optString(0))
                                                        .setItemTitleList(itemTitleList.toString())
                                                        .setPatientId(patient.optString("id"))
                                                        .setPatientName(patient.optString("name"))
                                                        .setPatientAge(patient.optString("ages"))
                                                        .setPatientSex(patient.optString("sex"))
                                                        .setPatientPhone(patient.optString("phone"))
                                                        .setPatientBedNo(patient.optString("patBedNo"))
                                                        .setAppliedDoctorId(appliedDoctor.optString("id"))
                                                        .setAppliedDoctorName(appliedDoctor.optString("name"))
                                                        .setAppliedDoctorIcon(appliedDoctor.optString("icon"))
                                                        .setAppliedDoctorTitle(appliedDoctor.optString("title"))
                                                        .setAppliedHospitalId(appliedHospitalObj.optString("id"))
                                                        .setAppliedHospitalName(appliedHospitalObj.optString("name"))
                                                        .setAppliedDoctorDepts(appliedDoctorDepts.toString())
                                                        .setInvitedDoctorId(invitedDoctor.optString("id"))
                                                        .setInvitedDoctorName(invitedDoctor.optString("name"))
                                                        .setInvitedDoctorIcon(invitedDoctor.optString("icon"))
                                                        .setInvitedDoctorTitle(invitedDoctor.optString("title"))
                                                        .setInvitedHospitalId(invitedHospital.optString("id"))
                                                        .setInvitedHospitalName(invitedHospital.optString("name"))
                                                        .setInvitedDoctorDepts(invitedDoctorDepts.toString())
                                                        .setConversationId(obj.optString("conversationId"))
                                                        .setRead(obj.optBoolean("read"))
                                                        .setDraft(obj.optString("draft"))
                                                        .setInProgress(obj.optBoolean("inProgress"))
                                                        .setStatus(obj.optString("status"))
                                                        .setReadState(ward.isRead() ? 1 : 0)
                                                        .setHospitalId(hospital.optString("id"))
                                                        .setHospitalName(hospital.optString("name"))
                                                        .setRole(invite ? "INVITED" : "APPLIED")
                                                        .setDraftUpdateTime(obj.optLong("draftUpdateTime"))
                                                        .setAppliedDoctorPhone(appliedDoctor.optString("phone"))
                                                        .setInvitedDoctorPhone(invitedDoctor.optString("phone"))
                                                        .setConsultationImage(obj.optString("consultationImage"))
                                                        .setConsultationType(obj.optString("consultationType"))
                                                        .loadPatients(obj.optJSONArray("patients"))
                                                        .setInfoPending(false)
                                                        .setHasInfo(true);
                                                // The stored info record is updated in place when
                                                // one exists for this consultation; otherwise a new
                                                // one is built and inserted further down.
                                                ConsultationInfo record = null;
                                                List<ConsultationInfo> consultationInfoList = SessionManager.getDataManager().getConsultationInfoDao().queryByConsultationId(ward.getConsultationId());
                                                if (consultationInfoList.size() > 0) {
                                                    record = consultationInfoList.get(0);
                                                } else {
                                                    record = new ConsultationInfo();
                                                }
                                                // For a test account whose stored record already has
                                                // advice content, the ward is forced to FINISHED and
                                                // read. The check uses the stored record, before this
                                                // response's advice is applied.
                                                if(SessionManager.isTestAccount(ward.getConsultationId())){
                                                    if(record.getAdviceContent()!=null && record.getAdviceContent().length()>0){
                                                        ward.setStatus("FINISHED")
                                                                .setReadState(1)
                                                                .setRead(true);
                                                    }
                                                }

                                                // The fresh ward replaces any stored row with the
                                                // same consultation id.
                                                List<Ward> wardList = SessionManager.getDataManager().getWardDao().queryById(ward.getConsultationId());
                                                if (wardList.size() > 0) {
                                                    // Keep the locally stored state of an already known consultation.
                                                    ward.setId(wardList.get(0).getId())
                                                            .setSortOrder(wardList.get(0).getSortOrder())
                                                            .setHasEmr(wardList.get(0).isHasEmr())
                                                            .setHasDicom(wardList.get(0).isHasDicom())
                                                            .setEventsJson(wardList.get(0).getEventsJson())
                                                            .setCanAddAdditionAdvice(wardList.get(0).isCanAddAdditionAdvice())
                                                            .setConsultationSource(wardList.get(0).getConsultationSource());
                                                    // Both branches register the consultation with
                                                    // DicomDownloader under the same path built from its
                                                    // id.
                                                    SessionManager.getDataManager().getWardDao().update(ward);
                                                    DicomDownloader.getInstance(App.getInstance()).saveRecord(ward.getConsultationId(), "/ml_home//" + ward.getConsultationId() + "/", false);
                                                } else {
                                                    // A consultation that has no stored row is inserted
                                                    // with the local-only fields left at their defaults.
                                                    SessionManager.getDataManager().getWardDao().insert(ward);
                                                    DicomDownloader.getInstance(App.getInstance()).saveRecord(ward.getConsultationId(), "/ml_home//" + ward.getConsultationId() + "/", false);
                                                }

                                                // Each detail update sets the first stored
                                                // ListenState of this consultation back to not
                                                // listened.
                                                List<ListenState> listenStates = SessionManager.getDataManager().getListenStateDao().queryByConsultationId(ward.getConsultationId());
                                                if (listenStates.size() > 0) {
                                                    ListenState listenState = listenStates.get(0);
                                                    listenState.setListened(false);
                                                    SessionManager.getDataManager().getListenStateDao().update(listenState);
                                                }
                                                // handleTime is stored as a string of the long, e.g.
                                                // "0" when missing.
                                                record.setConsultationId(ward.getConsultationId())
                                                        .setPatientInfo(obj.optString("patientInfo"))
                                                        .setRejectReason(obj.optString("rejectReason"))
                                                        .setHandleTime(String.valueOf(obj.optLong("handleTime")));
                                                // Advice is optional. When it is present, its doctor
                                                // and hospital objects are expected, and a missing
                                                // depts array is stored as "[]".
                                                JSONObject advice = obj.optJSONObject("advice");
                                                if (advice != null) {
                                                    JSONObject patientObj = advice.optJSONObject("doctor");
                                                    JSONObject patientObj2 = advice.optJSONObject("hospital");
                                                    JSONArray deptList = patientObj.optJSONArray("depts");
                                                    if(deptList==null){
                                                        deptList=new JSONArray();
                                                    }
                                                    record.setSign(advice.optString("sign"))
                                                            .setAdviceContent(advice.optString("content"))
                                                            .setAdviceDoctorId(patientObj.optString("id"))
                                                            .setAdviceDoctorIcon(patientObj.optString("icon"))
                                                            .setAdviceDoctorName(patientObj.optString("name"))
                                                            .setAdviceDoctorPhone(patientObj.optString("phone"))
                                                            .setAdviceDoctorTitle(patientObj.optString("title"))
                                                            .setAdviceHospitalId(String.valueOf(patientObj2.optLong("id")))
                                                            .setAdviceHospitalName(patientObj2.optString("name"))
                                                            .setAdviceDoctorDepts(deptList.toString())
                                                            .setAdviceTime(String.valueOf(advice.optLong("creationTime")))
                                                            .setHasTransferEvent(advice.optBoolean("hasTransferEvent"));
                                                }
                                                // An update or insert, depending on whether the
                                                // record existed at lookup. Insert stores the
                                                // returned row id, cast to int, as the id, and child
                                                // records are keyed by that value.
                                                if (consultationInfoList.size() > 0) {
                                                    SessionManager.getDataManager().getConsultationInfoDao().update(record);
                                                } else {
                                                    record.setId((int) SessionManager.getDataManager().getConsultationInfoDao().insert(record));
                                                }

                                                // A non-empty additionAdvices array replaces every
                                                // stored record for this info id. An absent or empty
                                                // array leaves the stored records untouched.
                                                JSONArray consultationRecords = obj.optJSONArray("additionAdvices");
                                                if (consultationRecords != null && consultationRecords.length() > 0) {
                                                    // Records are keyed by the info record id as text,
                                                    // which is why insert must set the id first.
                                                    SessionManager.getDataManager().getWordsDao().deleteByConsultationInfoId(String.valueOf(record.getId()));
                                                    for (int m = 0; m < consultationRecords.length(); m++) {
                                                        JSONObject cRecord = consultationRecords.optJSONObject(m);
                                                        if (cRecord == null) {
                                                            continue;
                                                        } else {
                                                            JSONObject cDoctor = cRecord.optJSONObject("doctor");
                                                            JSONObject cHospital = cRecord.optJSONObject("hospital");
                                                            // Each addition advice needs its doctor and hospital
                                                            // objects. A missing depts array is stored as "[]".
                                                            JSONArray depts = cDoctor.optJSONArray("depts");
                                                            if(depts==null){
                                                                depts=new JSONArray();
                                                            }
                                                            ConsultationRecord cr = new ConsultationRecord();
                                                            cr.setConsultationInfoId(String.valueOf(record.getId()))
                                                                    .setCreationTime(String.valueOf(cRecord.optLong("creationTime")))
                                                                    .setAdvice(cRecord.optString("content"))
                                                                    .setHasTransferEvent(cRecord.optBoolean("hasTransferEvent"))
                                                                    .setSign(cRecord.optString("sign"))
                                                                    .setAdviceDoctorId(cDoctor.optString("id"))
                                                                    .setAdviceDoctorIcon(cDoctor.optString("icon"))
                                                                    .setDoctorName(cDoctor.optString("name"))
                                                                    .setAdviceDoctorPhone(cDoctor.optString("phone"))
                                                                    .setAdviceDoctorTitle(cDoctor.optString("title"))
                                                                    .setAdviceHospitalId(String.valueOf(cHospital.optLong("id")))
                                                                    .setAdviceHospitalName(cHospital.optString("name"))
                                                                    .setAdviceDoctorDepts(depts.toString())
                                                                    .setConsultationId(ward.getConsultationId());
                                                            SessionManager.getDataManager().getWordsDao().insertWordsInfo(cr);
                                                        }
                                                    }
                                                }

                                            }
                                        }

                                        // After the batch, one refresh broadcast is sent and one
                                        // continuation is scheduled. queryingData stays true
                                        // through the delay so no other call can start a batch in
                                        // between. If a delayed run is still pending, this batch
                                        // ends with queryingData still set.
                                        if(!broadcastSent) {
                                            broadcastSent = true;
                                            App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA));
                                            // After a second, clear the busy flags and query the next batch.
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    broadcastSent = false;
                                                    queryingData=false;
                                                    // queryingData is cleared first so that the
                                                    // queryConsultations call run by continueHandler is
                                                    // not turned away by its own guard.
                                                    continueHandler.sendEmptyMessage(0);
                                                }
                                            }, 1000);
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception clears the guard and skips the broadcast and
                                    // continuation. Consultations written before it stay written.
                                    logger.error("Exception", e);
                                    queryingData = false;
                                }
                            }
                        }
                    });
                }
            }
        }
    }


}
