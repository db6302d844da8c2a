/*
 * Loads one consultation from the server, stores it in the local ward, consultation-info and
 * addition-advice tables, and tells the screen to redraw. It also turns taps on the screen into
 * navigation, sends text and voice chat messages, posts advice adoption and loads the doctor list.
 * All screen state is read through the activity given to the constructor. Network and messaging
 * callbacks reach the screen through three handlers: finishHandler after a consultation is parsed,
 * refreshHandler after a message is stored, and retryHandler after a thumbnail fails. Typical
 * flow: loadConsultation, then fetchConsultation, then parseConsultation, then finishHandler,
 * which calls activity.refreshData.
 */
package com.ralvilin.doctor.activity.consultation_info.presenter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.capture.CameraActivity;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationInfo;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationOptions;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.DiagnosisAdviceActivity;
import com.ralvilin.doctor.activity.consultation_info.view.MediasActivity;
import com.ralvilin.doctor.activity.consultation_info.view.MoreConsultationInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.AdoptDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.AdoptTransferDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.ChatTypeSelectDialog;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.DicomActivity;
import com.ralvilin.doctor.activity.consultation_info.view.emr.EMRMenuActivity;
import com.ralvilin.doctor.activity.contacts.bean.ContactBeanWrapper;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.MessageContent;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.conversation.message.MediaMessageSender;
import com.ralvilin.doctor.activity.conversation.message.MessageConverter;
import com.ralvilin.doctor.activity.conversation.message.MessageHistoryLoader;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.utils.http.ResponseCallback2;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.garlatro.yunxinkit.avchat.MessageProxy;
import com.garlatro.yunxinkit.avchat.RequestCallback2;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no consultation data of its own apart from the last raw response and the thumbnail retry
 * count; everything else is read from or written to the activity and the session data manager.
 */
public class ConsultationChatInfoPresenter {

    /**
     * The screen this presenter serves; every getter and UI call in the class goes through it, so
     * it must outlive pending callbacks that touch it.
     */
    private ConsultationChatInfoActivity activity;
    private static Logger logger = LoggerFactory.getLogger(ConsultationChatInfoPresenter.class);
    /**
     * Last JSON body received by fetchConsultation, kept after parsing; it is overwritten on every
     * successful fetch.
     */
    private JSONObject responseJson;
    /**
     * Counts thumbnail reloads triggered by failures. It is only incremented, so over the
     * presenter's life at most SessionManager.maxCacheSize reloads are started.
     */
    private int retryCount = 0;
    /**
     * Reacts to any message posted from a failed thumbnail download. The logic runs after the
     * normal dispatch because dispatchMessage is overridden. When the network is up and the cap is
     * not reached, it reloads every thumbnail of the consultation. Several failures in one pass
     * each post a message, so each can start a full reload.
     */
    private Handler retryHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (Utils2.isNetworkOk(activity) && retryCount < SessionManager.maxCacheSize) {
                retryCount++;
                loadThumbnails(activity.getConsultationId());
            }
        }
    };
    /**
     * Posted once at the end of parseConsultation. It refreshes the screen and turns off
     * pull-to-refresh. what == 1 means the events were stored anew, so local messages are reread
     * too. Any exception is logged and not rethrown, so it stops here.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            try {
                activity.refreshData();
                activity.setCanRefresh(false);
                if (msg.what == 1) {
                    activity.readLocalMessages(false);
                }
            } catch (Exception e) {
                logger.error("Exception.", e);
            }
        }
    };
    /**
     * Any message makes the screen reread its local messages. Every send callback posts here after
     * the message has been written to the local store.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            activity.readLocalMessages(true);
        }
    };

    /**
     * The three handler fields are created during construction with no explicit Looper, so they
     * bind to the constructing thread's Looper. Construction must therefore happen on a thread
     * that has one, such as the main thread, or the Handler constructor throws.
     */
    public ConsultationChatInfoPresenter(ConsultationChatInfoActivity activity) {
        this.activity = activity;
    }

    /**
     * Merges the server's consultation object into local storage in a fixed order: the ward row
     * first, then the consultation info (which needs the ward's id), then the addition advices
     * (which need the info row id). After that it pushes four flags to the screen and posts to
     * finishHandler. A stored ward row is updated in place and a missing one is created. optString
     * yields "" and optLong yields 0 for absent keys, so missing times are stored as "0".
     */
    private void parseConsultation(JSONObject json) throws JSONException {
        logger.debug("Parse consultation.");
        // Stays false only in the test-account branch below; then finishHandler is told not to
        // reread messages.
        boolean needUpdate = false;
        Ward ward = new Ward();
        List<Ward> wards = SessionManager.getDataManager().getWardDao().queryByConsultationId(activity.getConsultationId());
        String storedItemTitle = null;
        String storedItemTitleList = null;
        // The item titles of an existing row are remembered here because the setter chain
        // overwrites them from the response; they are put back before the update below.
        if (wards.size() > 0) {
            ward = wards.get(0);
            storedItemTitle = ward.getItemTitle();
            storedItemTitleList = ward.getItemTitleList();
        }
        JSONObject patient = json.optJSONObject("patient");
        JSONObject hospital = json.optJSONObject("hospital");
        JSONObject appliedDoctor = json.optJSONObject("appliedDoctor");
        JSONObject invitedDoctor = json.optJSONObject("invitedDoctor");
        // patient, hospital, appliedDoctor and invitedDoctor are expected in the response.
        // optJSONObject returns null for a missing key, and the first call on that null throws out
        // of this method.
        JSONObject appliedHospital = appliedDoctor.optJSONObject("hospital");
        JSONObject invitedHospital = invitedDoctor.optJSONObject("hospital");
        JSONArray appliedDepts = appliedDoctor.optJSONArray("depts");
        JSONArray invitedDepts = invitedDoctor.optJSONArray("depts");
        // itemTitleList must hold at least one entry. On an empty array, getString(0) in the chain
        // throws JSONException, which fetchConsultation turns into message 1002.
        JSONArray itemTitles = json.optJSONArray("itemTitleList");
        // setReadState runs twice and the later call wins. Its ward.isRead() is read only when
        // that call runs, after setRead(true) earlier in the chain.
        ward.setConsultationId(activity.getConsultationId())
                .setCreationTime(String.valueOf(json.optLong("creationTime")))
                .setUpdateTime(String.valueOf(json.optLong("updateTime")))
                .setPurpose(json.optString("purpose"))
                .setUnprocessed("UNANSWERED".equals(json.optString("status")))
                .setHasEmr(json.optBoolean("hasEmr"))
                .setHasNewMedias(json.optBoolean("hasNewMedias"))
                .setHasNewDicom(json.optBoolean("hasNewDicom"))
                .setHasNewEmr(json.optBoolean("hasNewEmr"))
                .setCanAddMedias(json.optBoolean("canAddMedias"))
                .setHasDicom(json.optBoolean("hasDicom"))
                .setCanAddAdditionAdvice(json.optBoolean("canAddAdditionAdvice"))
                .setCanCallPatient(json.optBoolean("canCallPatient"))
                .setCanCallDoctor(json.optBoolean("canCallDoctor"))
                .setItemTitle(itemTitles.getString(0))
                .setItemTitleList(itemTitles.toString())
                .setReadState(1)
                .setPatientId(patient.optString("id"))
                .setPatientName(patient.optString("name"))
                .setPatientAge(patient.optString("ages"))//patient info
                .setPatientSex(patient.optString("sex"))//patient info
                .setPatientPhone(patient.optString("phone"))//patient info
                .setPatientBedNo(patient.optString("patBedNo"))//patient info
                .setAppliedDoctorId(appliedDoctor.optString("id"))
                .setAppliedDoctorName(appliedDoctor.optString("name"))
                .setAppliedDoctorIcon(appliedDoctor.optString("icon"))
                .setAppliedDoctorTitle(appliedDoctor.optString("title"))
                .setAppliedHospitalId(appliedHospital.optString("id"))
                .setAppliedHospitalName(appliedHospital.optString("name"))
                .setAppliedDoctorDepts(appliedDepts.toString())
                .setInvitedDoctorId(invitedDoctor.optString("id"))
                .setInvitedDoctorName(invitedDoctor.optString("name"))
                .setInvitedDoctorIcon(invitedDoctor.optString("icon"))
                .setInvitedDoctorTitle(invitedDoctor.optString("title"))
                .setInvitedHospitalId(invitedHospital.optString("id"))
                .setInvitedHospitalName(invitedHospital.optString("name"))
                .setInvitedDoctorDepts(invitedDepts.toString())
                .setConversationId(json.optString("conversationId"))
                .setRead(true)
                .setDraft(json.optString("draft"))
                .setDraftUpdateTime(json.optLong("draftUpdateTime"))
                .setInProgress(json.optBoolean("inProgress"))
                .setStatus(json.optString("status"))
                .setReadState(ward.isRead() ? 1 : 0)
                .setHospitalId(hospital.optString("id"))
                .setHospitalName(hospital.optString("name"))
                .setAppliedDoctorPhone(appliedDoctor.optString("phone"))
                .setInvitedDoctorPhone(invitedDoctor.optString("phone"))
                .setConsultationImage(json.optString("consultationImage"))
                .setConsultationType(json.optString("consultationType"))
                .setDoctorNum(json.optInt("doctorNum"))
                .setConsultationSource(json.optString("consultationSource"))
                .loadPatients(json.optJSONArray("patients"))
                .setRole(json.optBoolean("isInvited") ? "INVITED" : "APPLIED")//invited
                .setInfoPending(false)
                .setHasInfo(true);
        // Looks up the info row through the ward's consultation id. With no stored row, a fresh
        // object is filled and later inserted.
        List<ConsultationInfo> results = SessionManager.getDataManager().getConsultationInfoDao().queryByConsultationId(ward.getConsultationId());
        ConsultationInfo consultationInfo = new ConsultationInfo();
        if (results.size() > 0) {
            consultationInfo = results.get(0);
        }
        // For a test account whose stored advice is not empty, the status is forced to FINISHED
        // and the events are left as stored, so needUpdate stays false. In every other case the
        // events from the response replace the stored ones and the screen is told to reread
        // messages.
        if (SessionManager.isTestAccount(ward.getConsultationId()) && (consultationInfo.getAdviceContent() != null && consultationInfo.getAdviceContent().length() > 0)) {
            ward.setStatus("FINISHED");
        } else {
            ward.setEventsJson(json.optJSONArray("events"));
            needUpdate = true;
        }
        // When the ward existed, the item titles remembered above replace the ones from the
        // response, so an existing row keeps its local titles and only a new row takes the
        // server's.
        if (wards.size() > 0) {
            ward.setItemTitle(storedItemTitle).setItemTitleList(storedItemTitleList);
            SessionManager.getDataManager().getWardDao().update(ward);
        } else {
            SessionManager.getDataManager().getWardDao().insert(ward);
        }
        // These three fields are refreshed for every account type. Missing keys give "" or "0".
        consultationInfo.setConsultationId(ward.getConsultationId())
                .setPatientInfo(json.optString("patientInfo"))
                .setRejectReason(json.optString("rejectReason"))
                .setHandleTime(String.valueOf(json.optLong("handleTime")));
        // Advice fields come from the response only for non-test accounts. For test accounts the
        // stored advice is kept untouched, which the FINISHED check above relies on.
        if (!SessionManager.isTestAccount(ward.getConsultationId())) {
            JSONObject advice = json.optJSONObject("advice");
            // With no advice object the advice fields keep whatever the stored row held. Inside an
            // advice, doctor and hospital are expected; depts falls back to an empty array, so
            // "[]" is stored rather than null.
            if (advice != null) {
                JSONObject doctor = advice.optJSONObject("doctor");
                JSONObject hosp = advice.optJSONObject("hospital");
                JSONArray depts = doctor.optJSONArray("depts");
                depts = depts == null ? new JSONArray() : depts;
                consultationInfo.setSign(advice.optString("sign"))
                        .setAdviceContent(advice.optString("content"))
                        .setAdviceDoctorId(doctor.optString("id"))
                        .setAdviceDoctorIcon(doctor.optString("icon"))
                        .setAdviceDoctorName(doctor.optString("name"))
                        .setAdviceDoctorPhone(doctor.optString("phone"))
                        .setAdviceDoctorTitle(doctor.optString("title"))
                        .setAdviceHospitalId(String.valueOf(hosp.optLong("id")))
                        .setAdviceHospitalName(hosp.optString("name"))
                        .setAdviceDoctorDepts(depts.toString())
                        .setAdviceTime(String.valueOf(advice.optLong("creationTime")))
                        .setHasTransferEvent(advice.optBoolean("hasTransferEvent"));
                consultationInfo.replaceAttachments(advice.optJSONArray("reMedias"));
            }
        }
        // Update or insert follows whether the lookup above found a row, matching the ward logic.
        if (results.size() > 0) {
            SessionManager.getDataManager().getConsultationInfoDao().update(consultationInfo);
        } else {
            // The DAO insert returns the new row id as a long; it is cast to int and kept as the
            // id. As a string, that id becomes the key for the addition advices below. On the
            // update path the id keeps the value already stored, so both paths key the additions
            // the same way.
            consultationInfo.setId((int) SessionManager.getDataManager().getConsultationInfoDao().insert(consultationInfo));
        }
        // With an additionAdvices array present, all stored additions for this info id are deleted
        // and each entry is inserted again, so the table mirrors the response. An empty array
        // leaves none. A missing array leaves the stored ones unchanged.
        JSONArray array = json.optJSONArray("additionAdvices");
        if (array != null) {
            SessionManager.getDataManager().getAdditionAdviceDao().deleteByConsultationInfoId(String.valueOf(consultationInfo.getId()));
            for (int i = 0; i < array.length(); i++) {
                // As with the main advice, each addition needs a doctor and a hospital object, and
                // depts defaults to an empty array.
                JSONObject addition = array.getJSONObject(i);
                JSONObject doctor = addition.optJSONObject("doctor");
                JSONObject hosp = addition.optJSONObject("hospital");
                JSONArray depts = doctor.optJSONArray("depts");
                depts = depts == null ? new JSONArray() : depts;
                ConsultationRecord record = new ConsultationRecord();
                record.setConsultationInfoId(String.valueOf(consultationInfo.getId()))
                        .setCreationTime(String.valueOf(addition.optLong("creationTime")))
                        .setAdvice(addition.optString("content"))
                        .setAttachments(addition.optJSONArray("medias"))
                        .setHasTransferEvent(addition.optBoolean("hasTransferEvent"))
                        .setSign(addition.optString("sign"))
                        .setAdviceDoctorId(doctor.optString("id"))
                        .setAdviceDoctorIcon(doctor.optString("icon"))
                        .setDoctorName(doctor.optString("name"))
                        .setAdviceDoctorPhone(doctor.optString("phone"))
                        .setAdviceDoctorTitle(doctor.optString("title"))
                        .setAdviceHospitalId(String.valueOf(hosp.optLong("id")))
                        .setAdviceHospitalName(hosp.optString("name"))
                        .setAdviceDoctorDepts(depts.toString())
                        .setConsultationId(activity.getConsultationId());
                SessionManager.getDataManager().getAdditionAdviceDao().insertWordsInfo(record);
            }
        }
        // These flags come straight from the response, whatever the test-account branch above
        // decided.
        activity.setHasDiseaseCase(json.optBoolean("hasEmr"));
        activity.setHasDicom(json.optBoolean("hasDicom"));
        activity.setPatientCallAvailable(json.optBoolean("canCallPatient"));
        activity.setDoctorCallAvailable(json.optBoolean("canCallDoctor"));
        // The refresh runs on finishHandler's Looper thread, not inside this call. what is 1 when
        // events were stored, otherwise 0.
        finishHandler.sendEmptyMessage(needUpdate ? 1 : 0);
    }

    /**
     * Opens a doctor profile for the invited side when isInvite is true, else for the applying
     * side. If that doctor is the signed-in user, the own-profile page opens; otherwise the
     * other-doctor page opens with the invite bundle as a second extra. Any exception, including a
     * doctor id with no "_", is logged and nothing opens.
     */
    private void openDoctorPage(boolean isInvite) {
        logger.debug("Into doctor page. Invited status is {}.", isInvite);
        try {
            String doctorId = "";
            String hospitalId = "";
            // The invited side reads the invited doctor and hospital ids; otherwise it reads the
            // applied ones.
            if (isInvite) {
                doctorId = activity.getMainBean().getInvitedDoctorId();
                hospitalId = activity.getMainBean().getInvitedHospitalId();

            } else {
                doctorId = activity.getMainBean().getAppliedDoctorId();
                hospitalId = activity.getMainBean().getAppliedHospitalId();
            }
            // With no stored profile, self is null and the other-doctor branch is taken even for
            // the user's own id.
            DoctorInfo self = SessionManager.getUserProfile(activity);
            if (self != null && doctorId.equals(self.getDoctorId())) {
                Bundle data = new Bundle();
                // Both branches keep only the part of the doctor id before the first "_":
                // "123_abc" becomes "123". With no "_", indexOf returns -1 and substring throws
                // into the catch below.
                data.putString("id", self.getDoctorId().substring(0, self.getDoctorId().indexOf("_")));
                data.putString("hospitalId", self.getHospitalId());
                Intent intent = new Intent(activity, SelfDoctorPageActivity.class);
                intent.putExtra("data", data);
                activity.startActivity(intent);

            } else {
                String id = doctorId.substring(0, doctorId.indexOf("_"));
                Bundle data = new Bundle();
                data.putString("id", id);
                data.putString("hospitalId", hospitalId);
                Intent intent = new Intent(activity, DoctorPageActivity.class);
                intent.putExtra("data", data);
                // The same side flag decides whose details go into the invite bundle, so the
                // profile page and the bundle describe one doctor.
                Bundle extra = buildInviteBundle(isInvite);
                intent.putExtra("data_1", extra);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Requests the consultation by id. Results reach the screen only through
     * activity.messageHandler codes or through parseConsultation.
     */
    private void fetchConsultation() {
        Map<String, String> params = new HashMap<>();
        params.put("id", activity.getConsultationId());
        HttpClient2.get(activity, "https://api.consult.example/app/consultation/", params, new ResponseCallback2<JSONObject>() {
            @Override
            public void onFailed(int code) {
                // The transport failure code is forwarded unchanged as the message what.
                activity.messageHandler.sendEmptyMessage(code);
            }

            @Override
            public void onSuccess(JSONObject json) {
                responseJson = json;
                // A null body is ignored: no message is sent and nothing is parsed.
                if (responseJson != null) {
                    try {
                        int code = responseJson.getInt("code");
                        logger.debug("Get data result code is {}.", code);
                        // Only code 0 is parsed, from data.consultation. Any other code sends
                        // message 2007, and a JSONException from here or from parseConsultation
                        // sends 1002.
                        if (code == 0) {
                            parseConsultation(responseJson.getJSONObject("data").getJSONObject("consultation"));
                        } else {
                            activity.messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException e) {
                        activity.messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        });
    }

    /**
     * Adds a tip line to the current chat, but only while the stored consultation status is
     * UNANSWERED. The send callbacks call it after a successful send when their showTip flag was
     * set. Errors are logged and swallowed.
     */
    private void insertLocalMessage() {
        logger.debug("Insert local message.");
        try {
            logger.debug("Status is {}.", activity.getMainBean().getStatus());
            if ("UNANSWERED".equals(activity.getMainBean().getStatus())) {
                ChatMessageManager.getInstance().insertTipNow(activity.getLastChatId(), activity.getString(R.string.txt_write_advice_tips));
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Builds the extras that describe one doctor for the doctor page. is_new is put before the
     * try, so the bundle holds it even when the rest fails. A doctor id with no "_" throws at the
     * substring, leaving only is_new. saveId joins hospital id, department id and doctor id with
     * "_": hospital "H1", first dept "D2" and doctor "77_x" give "H1_D2_77".
     */
    public Bundle buildInviteBundle(boolean isInvite) {
        Bundle extra = new Bundle();
        extra.putBoolean("is_new", true);
        try {
            String doctorId = "";
            String doctorName = "";
            String icon = "";
            String hospitalId = "";
            String hospitalName = "";
            String depts = "";
            String inviteId = "";
            // Same side choice as openDoctorPage: invited fields when isInvite is true, applied
            // fields otherwise.
            if (isInvite) {
                doctorId = activity.getMainBean().getInvitedDoctorId();
                doctorName = activity.getMainBean().getInvitedDoctorName();
                icon = activity.getMainBean().getInvitedDoctorIcon();
                hospitalId = activity.getMainBean().getInvitedHospitalId();
                hospitalName = activity.getMainBean().getInvitedHospitalName();
                depts = activity.getMainBean().getInvitedDoctorDepts();
            } else {
                doctorId = activity.getMainBean().getAppliedDoctorId();
                doctorName = activity.getMainBean().getAppliedDoctorName();
                icon = activity.getMainBean().getAppliedDoctorIcon();
                hospitalId = activity.getMainBean().getAppliedHospitalId();
                hospitalName = activity.getMainBean().getAppliedHospitalName();
                depts = activity.getMainBean().getAppliedDoctorDepts();
            }
            inviteId = doctorId.substring(0, doctorId.indexOf("_"));
            StrBuilder id = new StrBuilder();
            id.append(hospitalId).append("_");
            extra.putString("inviteHospitalId", hospitalId);
            // depts holds the JSON text stored by parseConsultation; it is turned back into a list
            // of BaseInfo entries so the first department id can be read.
            List<DoctorInfoBean.BaseInfo> list = JsonUtils2.fromJson(depts, new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
            }.getType());
            // Without a first department the invitation targets all departments
            if (depts == null || list == null || list.isEmpty() || list.get(0) == null) {
                // The marker already starts with "_", so with no department "H1" and "77_x" give
                // "H1__ALL_DEPT_77", with a double underscore.
                id.append("_ALL_DEPT");
                extra.putString("inviteDeptId", "_ALL_DEPT");
            } else {
                id.append(list.get(0).id);
                extra.putString("inviteDeptId", list.get(0).id);
            }
            id.append("_").append(inviteId);
            extra.putString("inviteDoctorId", inviteId);
            extra.putString("saveId", id.toString());
            // The same doctor is also passed whole, serialized under "contact", with the parsed
            // department list and a hospital built as an inner BaseInfo of the bean.
            DoctorInfoBean bean = new DoctorInfoBean();
            bean.id = inviteId;
            bean.name = doctorName;
            bean.iconurl = icon;
            bean.depts = list;
            bean.hospital = bean.new BaseInfo();
            bean.hospital.id = hospitalId;
            bean.hospital.name = hospitalName;
            extra.putSerializable("contact", bean);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return extra;
    }

    /**
     * Public entry point for a reload. It is also called after a non-finishing adopt request
     * succeeds.
     */
    public void loadConsultation() {
        logger.debug("Get consultation information.");
        fetchConsultation();
    }

    /**
     * Routes every tap on the screen by view id. Most branches read the current patient and the
     * stored main bean from the activity, so both must be loaded before taps arrive.
     */
    public void handleClick(View v) {
        switch (v.getId()) {
            // Opens the media list for the current patient. IS_PHONE is true only when the
            // consultation source is "APP". The analytics event always records the tap as allowed.
            case R.id.llMedias: {
                JSONObject object = new JSONObject();
                logger.debug("Click into MediasActivity.");
                Bundle bundle = new Bundle();
                bundle.putString("id", activity.getAdviceId());
                bundle.putString("consultationId", activity.getConsultationId());
                bundle.putString("patientId", activity.getCurrentPatient().getPatientId());
                bundle.putBoolean("IS_PHONE", "APP".equals(activity.getMainBean().getConsultationSource()));
                Intent intent = new Intent(activity, MediasActivity.class);
                intent.putExtra("data", bundle);
                activity.startActivity(intent);
                UmengTracker.getInstance().onEvent(activity, "click_media");
                try {
                    object.put("是否能点击", "yes");
                    EventTracker.getInstance().trackEventWithParams(activity, "协诊详情-附件", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            // Opens the medical record menu only when the current patient has one, otherwise shows
            // a toast. Analytics records "yes" or "no" accordingly in both cases.
            case R.id.llEMR: {
                JSONObject obj = new JSONObject();
                String yesOrNo = "no";
                if (!activity.getCurrentPatient().isHasEmr()) {
                    Toast.makeText(activity, activity.getString(R.string.tips_no_have_his), Toast.LENGTH_SHORT).show();
                } else {
                    logger.debug("Open EMRActivity.");
                    yesOrNo = "yes";
                    Bundle bundle = new Bundle();
                    bundle.putString("consultationId", activity.getConsultationId());
                    bundle.putString("patientId", activity.getCurrentPatient().getPatientId());
                    bundle.putString("name", activity.getPatientAdviceName());
                    Intent intent = new Intent(activity, EMRMenuActivity.class);
                    intent.putExtra("data", bundle);
                    activity.startActivity(intent);
                    UmengTracker.getInstance().onEvent(activity, "click_emr");
                }
                try {
                    obj.put("是否能点击", yesOrNo);
                    EventTracker.getInstance().trackEventWithParams(activity, "协诊详情-病历", obj);
                } catch (JSONException e) {
                }
            }
            break;

            // Same pattern as the record case, gated on the patient's DICOM flag.
            case R.id.llDicom:
                JSONObject obj = new JSONObject();
                String yesOrNo = "no";
                if (!activity.getCurrentPatient().isHasDicom()) {
                    Toast.makeText(activity, activity.getString(R.string.tips_no_have_dicom), Toast.LENGTH_SHORT).show();
                } else {
                    logger.debug("Open DICOM.");
                    yesOrNo = "yes";
                    Bundle bundle = new Bundle();
                    bundle.putString("consultationId", activity.getConsultationId());
                    bundle.putString("patientId", activity.getCurrentPatient().getPatientId());
                    bundle.putString("name", activity.getPatientAdviceName());
                    Intent intent = new Intent(activity, DicomActivity.class);
                    intent.putExtra("data", bundle);
                    activity.startActivity(intent);
                    UmengTracker.getInstance().onEvent(activity, "click_dicom");
                }
                try {
                    obj.put("是否能点击", yesOrNo);
                    EventTracker.getInstance().trackEventWithParams(activity, "协诊详情-DICOM", obj);
                } catch (JSONException e) {
                }
                break;

            case R.id.llGuideWriteAdvices:
            case R.id.imgGuideWriteAdvices:
                activity.hideWriteAdviceGuide();
                break;

            case R.id.llGuideFinishConsultation:
            case R.id.imgGuideFinishConsultation:
                activity.hideFinishGuide();
                break;

            // Puts the screen in status 3 and reloads chat history from the current time.
            case R.id.llLoadFailed:
                activity.switchStatus(3);
                MessageHistoryLoader.getInstance().loadHistory(activity, activity.getConsultationId(), System.currentTimeMillis());
                break;

            // Only logs.
            case R.id.btnVoice:
                logger.debug("Calling voice.");
                break;

            // The captured result comes back to the activity under request code 187.
            case R.id.btnCamera:
                logger.debug("Click camera.");
                Intent intent = new Intent(activity, CameraActivity.class);
                activity.startActivityForResult(intent, 187);
                break;

            // Opens the picker with an empty preselection and a limit of 9; the result comes back
            // under request code 89.
            case R.id.btnPictures:
                logger.debug("Check pictures.");
                Intent intentPicture = new Intent(activity, CheckPictureActivity.class);
                Bundle data = new Bundle();
                data.putStringArrayList("lstPaths", new ArrayList<String>());
                data.putInt("CHECK_COUNT", 9);
                data.putBoolean("CHECK_VIDEOS", true);
                data.putBoolean("CHECK_ORIGINAL", true);
                intentPicture.putExtra("data", data);
                activity.startActivityForResult(intentPicture, 89);
                break;

            // When the toggle is on, it is switched back off 1.5 seconds later by a handler on the
            // current thread. Then control falls into the advice branch below.
            case R.id.tglConvert:
                if (activity.getConvertToggle().isChecked()) {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.getConvertToggle().setChecked(false);
                        }
                    }, 1500L);
                }
                // falls through to open the advice editor
            case R.id.llAddAdvices:
            case R.id.imgWriteAdvices:
                logger.debug("Click to fill in advice.");
                // The unsent chat input is saved in shared preferences under the consultation id
                // before leaving the screen.
                SessionManager.getSharedPrefs(activity).edit().putString(activity.getConsultationId(), activity.getContentEditText().getText().toString()).apply();
                // Only the exact "NOT_CHECK" status sends the user to the web page. Any other
                // status, including "CHECKING", opens the advice editor with request code 80. The
                // editor gets type "words" only while the advice is visible.
                if (TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK")) {
                    Intent webIntent = new Intent(activity, CommonWebViewActivity.class);

                    activity.startActivity(webIntent);
                } else {
                    Bundle adviceData = new Bundle();
                    adviceData.putString("id", activity.getConsultationId());
                    adviceData.putString("events", activity.getMainBean().getEventsJson());
                    adviceData.putString("doctorId", activity.getMainBean().getInvitedDoctorId());
                    if (activity.isAdviceVisible()) {
                        adviceData.putString("type", "words");
                        UmengTracker.getInstance().onEvent(activity, "click_advice_words");
                    } else {
                        UmengTracker.getInstance().onEvent(activity, "click_advice");
                    }
                    Intent adviceIntent = new Intent(activity, DiagnosisAdviceActivity.class);
                    adviceIntent.putExtra("data", adviceData);
                    activity.startActivityForResult(adviceIntent, 80);
                }
                break;

            // A tap while the finish guide is shown only hides the guide. Otherwise the stored
            // events decide between the transfer dialog and an immediate adopt request.
            case R.id.llConfirm:
                logger.debug("Into chat.");
                if (activity.isFinishGuideShown()) {
                    activity.hideFinishGuide();
                    return;
                }
                try {
                    boolean hasTransferEvent = false;
                    String answerType = "";
                    // The loop stops at the first TRANSFER_HOSPITAL event, so answerType ends up
                    // as that event's value. With no transfer event it is the last event's value
                    // and is not used. Example: [{eventType:"X"}, {eventType:"TRANSFER_HOSPITAL"}]
                    // stops at index 1 with answerType "", which opens the dialog.
                    JSONArray array = new JSONArray(activity.getMainBean().getEventsJson());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object != null) {
                            String eventType = object.optString("eventType");
                            answerType = object.optString("answerType");
                            if ("TRANSFER_HOSPITAL".equals(eventType)) {
                                hasTransferEvent = true;
                                break;
                            }
                        }
                    }
                    // Both confirm layouts are hidden only after the events parse; a JSON error
                    // skips to the catch and leaves them visible.
                    activity.getConfirmConsultationLayout().setVisibility(View.GONE);
                    activity.getConfirmLayout().setVisibility(View.GONE);
                    // An unanswered transfer opens the dialog with request code 85 after setting
                    // the advice type to ALL. Any other case adopts at once with finish true,
                    // which later opens the closing dialog.
                    if (hasTransferEvent && answerType.length() == 0) {
                        activity.setAdviceType("ALL");
                        activity.startActivityForResult(new Intent(activity, AdoptTransferDialogActivity.class), 85);
                    } else {
                        adoptAdvice(true, "REFUSE_TRANSFER", "CONFIRM");
                    }
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
                break;

            // "NOT_CHECK" opens the web page. "CHECKING" shows a toast and returns. Any other
            // status opens the details screen. The invite flag is true only for a non-test account
            // whose stored role is INVITED.
            case R.id.consultation_chat_info_ib_more_info:
                if (TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK")) {
                    Intent webIntent = new Intent(activity, CommonWebViewActivity.class);
                    activity.startActivity(webIntent);
                } else {
                    if (TextUtils.equals(SessionManager.checkStatus, "CHECKING")) {
                        Toast.makeText(activity, activity.getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent moreInfoIntent = new Intent(activity, MoreConsultationInfoActivity.class);
                    moreInfoIntent.putExtra("consultationId", activity.getMainBean().getConsultationId());
                    moreInfoIntent.putExtra("type", activity.getMainBean().getConsultationType());
                    if ((!SessionManager.isTestAccount(activity.getMainBean().getConsultationId())) && (TextUtils.equals(activity.getMainBean().getRole(), "INVITED"))) {
                        moreInfoIntent.putExtra("consultation_type_invite", true);
                    } else {
                        moreInfoIntent.putExtra("consultation_type_invite", false);
                    }

                    moreInfoIntent.putExtra("consultation_status", activity.getMainBean().getStatus());
                    moreInfoIntent.putExtra("doctor_list_num", activity.getMainBean().getDoctorNum());

                    activity.startActivity(moreInfoIntent);
                }
                break;

            // Same status gate as above; past it, the call-type dialog opens with the consultation
            // and applying doctor ids.
            case R.id.consultation_chat_info_ib_avchat:
                if (TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK")) {
                    activity.startActivity(new Intent(activity, CommonWebViewActivity.class));
                } else {
                    if (TextUtils.equals(SessionManager.checkStatus, "CHECKING")) {
                        Toast.makeText(activity, activity.getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent chatTypeIntent = new Intent(activity, ChatTypeSelectDialog.class);
                    chatTypeIntent.putExtra("consultationId", activity.getConsultationId());
                    chatTypeIntent.putExtra("apply_doctor_id", activity.getMainBean().getAppliedDoctorId());

                    activity.startActivity(chatTypeIntent);
                    EventTracker.getInstance().trackEvent(activity, "协诊详情-音视频通话");
                }
                break;

            // Identical to the call button case above, including the analytics event.
            case R.id.btnVideo:
                if (TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK")) {
                    Intent webIntent = new Intent(activity, CommonWebViewActivity.class);

                    activity.startActivity(webIntent);
                } else {
                    if (TextUtils.equals(SessionManager.checkStatus, "CHECKING")) {
                        Toast.makeText(activity, activity.getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent chatTypeIntent = new Intent(activity, ChatTypeSelectDialog.class);
                    chatTypeIntent.putExtra("consultationId", activity.getConsultationId());
                    chatTypeIntent.putExtra("apply_doctor_id", activity.getMainBean().getAppliedDoctorId());

                    activity.startActivity(chatTypeIntent);
                    EventTracker.getInstance().trackEvent(activity, "协诊详情-音视频通话");
                }
                break;

            case R.id.imgHead:
                openDoctorPage(false);
                break;

            case R.id.imgInvitedHead:
                openDoctorPage(true);
                break;

            case R.id.llRequestArrow:
                logger.debug("Click request arrow.");
                if (activity.getPurposeText().getLineCount() > 5) {
                    int end = activity.getPurposeText().getLayout().getLineEnd(4);
                    CharSequence s = activity.getMainBean().getPurpose().subSequence(0, end - 3);
                    s = s + "...";
                    activity.getPurposeText().setText(s);
                    activity.getPurposeArrowImage().setImageResource(R.drawable.double_down_arrow);

                } else {
                    activity.getPurposeText().setText(activity.getMainBean().getPurpose());
                    activity.getPurposeText().setMaxLines(Integer.MAX_VALUE);
                    activity.getPurposeArrowImage().setImageResource(R.drawable.double_up_arrow);
                }
                activity.getPurposeText().invalidate();
                break;

            // Toggles the advice text the same way, using the stored advice content.
            case R.id.llAdviceArrow:
                logger.debug("Click handle arrow.");
                if (activity.getAdviceText().getLineCount() > 3) {
                    // Same collapse at three lines for the advice text.
                    int end = activity.getAdviceText().getLayout().getLineEnd(2);
                    CharSequence s = activity.getConsultationInfo().getAdviceContent().subSequence(0, end - 3);
                    s = s + "...";
                    activity.getAdviceText().setText(s);
                    activity.getAdviceArrowImage().setImageResource(R.drawable.double_down_arrow);

                } else {
                    activity.getAdviceText().setText(activity.getConsultationInfo().getAdviceContent());
                    activity.getAdviceText().setMaxLines(Integer.MAX_VALUE);
                    activity.getAdviceArrowImage().setImageResource(R.drawable.double_up_arrow);
                }
                activity.getAdviceText().invalidate();
                break;

            // Toggles the reject reason the same way, using the stored reason.
            case R.id.llReasonArrow:
                logger.debug("Click reject reason arrow.");
                if (activity.getRejectReasonText().getLineCount() > 4) {
                    // Same collapse at four lines for the reject reason.
                    int end = activity.getRejectReasonText().getLayout().getLineEnd(3);
                    CharSequence s = activity.getConsultationInfo().getRejectReason().subSequence(0, end - 3);
                    s = s + "...";
                    activity.getRejectReasonText().setText(s);
                    activity.getReasonArrowImage().setImageResource(R.drawable.double_down_arrow);

                } else {
                    activity.getRejectReasonText().setText(activity.getConsultationInfo().getRejectReason());
                    activity.getRejectReasonText().setMaxLines(Integer.MAX_VALUE);
                    activity.getReasonArrowImage().setImageResource(R.drawable.double_up_arrow);
                }
                activity.getRejectReasonText().invalidate();
                break;

            case R.id.imgGuideSpeak:
            case R.id.llGuideSpeak:
                activity.hideSpeakGuide();
                break;

            // Toggles the patient info the same way, using the stored patient info.
            case R.id.llPatientArrow:
                logger.debug("Click patient arrow.");
                if (activity.getDiseaseText().getLineCount() > 5) {
                    // Same collapse at five lines for the patient info.
                    int end = activity.getDiseaseText().getLayout().getLineEnd(4);
                    CharSequence s = activity.getConsultationInfo().getPatientInfo().subSequence(0, end - 3);
                    s = s + "...";
                    activity.getDiseaseText().setText(s);
                    activity.getPatientArrowImage().setImageResource(R.drawable.double_down_arrow);

                } else {
                    activity.getDiseaseText().setText(activity.getConsultationInfo().getPatientInfo());
                    activity.getDiseaseText().setMaxLines(Integer.MAX_VALUE);
                    activity.getPatientArrowImage().setImageResource(R.drawable.double_up_arrow);
                }
                activity.getDiseaseText().invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Resends a failed message by type. Text and audio go out again as new sends, with the room id
     * as key so the stored row is re-linked to the new message id. Audio duration is stored in
     * milliseconds and converted to whole seconds: 3500 becomes 3. A null message or any other
     * type does nothing.
     */
    public void resendMessage(Message2 message) {
        logger.debug("Resend message.");
        if (message != null) {
            if ("text".equals(message.getMsgType())) {
                sendTextMessage(message.getMessageContent().getContent(), null, message.getRoomId());

            } else if ("audio".equals(message.getMsgType())) {
                sendVoiceMessage(message.getAudio().getLocalPath(), (int) (message.getAudio().getDuration() / 1000), message.getRoomId());

            } else if ("image".equals(message.getMsgType()) || "video".equals(message.getMsgType())) {
                // The stored row of this message is queued again as a "draft" with a new
                // timestamp, the list is reread and the conversation's pending media are sent.
                // Nothing happens if the message has no stored row.
                List<Message2> list = SessionManager.getDataManager().getMessageDao().queryByRoomId(message.getRoomId());
                if (list.size() > 0) {
                    Message2 retry = list.get(0);
                    retry.setStatus("draft").setTimestamp(System.currentTimeMillis());
                    SessionManager.getDataManager().getMessageDao().update(retry);
                    activity.readLocalMessages(false);
                    MediaMessageSender.getInstance().sendPendingMessages(message.getSessionId());
                }
            }
        }
    }

    /**
     * Downloads every stored thumbnail of the consultation into Glide's cache without showing it.
     * A failed download posts to retryHandler, which may reload the whole list. Exceptions raised
     * while starting the loads are swallowed.
     */
    public void loadThumbnails(String consultationId) {
        List<ConsultationOptions> list = SessionManager.getDataManager().getOptionsDao().queryByConsultationId(consultationId);
        try {
            for (ConsultationOptions options : list) {
                logger.debug("Load thumbnail.Url is {}.", options.getThumbnailUrl());
                Glide.with(activity).load(options.getThumbnailUrl()).downloadOnly(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File file, GlideAnimation<? super File> animation) {
                        logger.debug("Load thumbnail success.File folder path is {}.", file.getParent());
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        logger.error("Load error.", e);
                        retryHandler.sendEmptyMessage(0);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a new voice message; no key, so no stored row is re-linked.
     */
    public void sendVoice(String filePath, int second) {
        sendVoiceMessage(filePath, second, null);
    }

    /**
     * Sends a recorded audio file of second seconds to the last chat. key is non-null only on
     * resend and names the stored row to re-link. Each messaging callback writes the message to
     * the local store with a status and then posts to refreshHandler. A null path does nothing,
     * and exceptions thrown while setting up are logged.
     */
    public void sendVoiceMessage(String filePath, int second, final String key) {
        logger.debug("Send token is set: {}.", !TextUtils.isEmpty(SessionManager.getSharedPrefs(activity).getString("token", "")));
        if (filePath != null) {
            try {
                // The tip flag is fixed before sending. It is true only when the chat has shown no
                // message yet and this doctor is not on the applying side.
                final boolean showTip = !activity.getMessageAdapter().hasMedia() && !"APPLIED".equals(activity.getMainBean().getRole());
                JSONObject obj = new JSONObject();
                try {
                    // Analytics gets the hold time formatted from milliseconds, so 7 seconds is
                    // passed as 7000.
                    obj.put("停留时间", Utils2.formatDuration(second * 1000));
                    EventTracker.getInstance().trackEventWithParams(activity, "按住说话-松开发送", obj);
                } catch (JSONException e) {
                }
                // The sender's hospital and avatar travel with the message as extra data; without
                // a stored profile both are sent empty.
                final DoctorInfo doctor = SessionManager.getUserProfile(activity);
                MessageContent.ExtraInfo info = new MessageContent.ExtraInfo();
                if (doctor != null) {
                    info.setHospital(doctor.getHospitalName()).setIcon(doctor.getAvatarUrl());
                } else {
                    info.setHospital("").setIcon("");
                }
                info.setAppliedId(activity.getMainBean().getAppliedDoctorId())
                        .setConsultationId(activity.getMainBean().getConsultationId());
                // The proxy receives the duration in milliseconds and the extra info as a map.
                MessageProxy.getInstance().sendAudio(activity.getLastChatId(), new File(filePath), second * 1000, info.toMap(), new RequestCallback2<IMMessage>() {
                    @Override
                    public void onFailed(int code, final IMMessage message) {
                        logger.error("Error code is {}.", code);
                        // A failed send is stored with status "fail" so the chat can show it and
                        // offer a resend.
                        message.setStatus(MsgStatusEnum.fail);
                        MessageConverter.getInstance().convertWithStatus(message, "fail", "local", new MessageConverter.ConvertCallback() {
                            @Override
                            public void onConverted(Message2 message2) {
                                refreshHandler.sendEmptyMessage(0);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(IMMessage message) {
                        logger.debug("Message prepare.");
                        // The sender account is set to the signed-in doctor's id before storing,
                        // when a profile exists.
                        if (doctor != null) {
                            message.setFromAccount(doctor.getDoctorId());
                        }
                        if (key != null) {
                            SessionManager.getDataManager().getMessageDao().updateMsgId(key, message.getUuid());
                        }
                        // With no network the prepared message is stored as failed rather than
                        // sending.
                        if (!Utils2.isNetworkConnected(App.getInstance())) {
                            message.setStatus(MsgStatusEnum.fail);
                        }
                        MessageConverter.getInstance().convertWithStatus(message, "sending", "local", new MessageConverter.ConvertCallback() {
                            @Override
                            public void onConverted(Message2 message) {
                                refreshHandler.sendEmptyMessage(0);
                            }
                        });
                    }

                    @Override
                    public void onException(Throwable e) {
                        logger.error("Exception", e);
                    }

                    @Override
                    public void onSent(IMMessage message) {
                        logger.debug("Message success.UUID is {}.", message.getUuid());
                        logger.debug("Send voice message result success.Local path is {}.", ((AudioAttachment) message.getAttachment()).getPath());
                        MessageConverter.getInstance().convertSuccess(message, "local", new MessageConverter.ConvertCallback() {
                            @Override
                            public void onConverted(Message2 message2) {
                                // showTip was fixed before sending, so a message sent meanwhile
                                // does not change whether the tip is added.
                                if (showTip) {
                                    insertLocalMessage();
                                }
                                refreshHandler.sendEmptyMessage(0);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    }

    /**
     * Sends a new text message; handler, if given, receives 0 once sent and -1 on failure.
     */
    public void sendText(String message, Handler handler) {
        sendTextMessage(message, handler, null);
    }

    /**
     * Text counterpart of sendVoiceMessage, with the same key, extra info and storage steps. It
     * also reports the outcome to the caller's handler. A null message does nothing.
     */
    public void sendTextMessage(String message, final Handler handler, final String key) {
        logger.debug("Send token is set: {}.", !TextUtils.isEmpty(SessionManager.getSharedPrefs(activity).getString("token", "")));
        if (message != null) {
            try {
                final boolean showTip = !activity.getMessageAdapter().hasMedia() && !"APPLIED".equals(activity.getMainBean().getRole());
                JSONObject obj = new JSONObject();
                try {
                    // Analytics records the message length in characters.
                    obj.put("字数", message.length());
                    EventTracker.getInstance().trackEventWithParams(activity, "沟通区输入框-发送", obj);
                } catch (JSONException e) {
                }
                final DoctorInfo doctor = SessionManager.getUserProfile(activity);
                MessageContent.ExtraInfo info = new MessageContent.ExtraInfo();
                if (doctor != null) {
                    info.setHospital(doctor.getHospitalName()).setIcon(doctor.getAvatarUrl());
                } else {
                    info.setHospital("").setIcon("");
                }
                info.setAppliedId(activity.getMainBean().getAppliedDoctorId()).setConsultationId(activity.getMainBean().getConsultationId());
                MessageProxy.getInstance().sendText(activity.getLastChatId(), message, info.toMap(), new RequestCallback2<IMMessage>() {
                    @Override
                    public void onFailed(int code, final IMMessage message) {
                        logger.error("Error code is {}.", code);
                        message.setStatus(MsgStatusEnum.fail);
                        MessageConverter.getInstance().convertWithStatus(message, "fail", "local", new MessageConverter.ConvertCallback() {
                            @Override
                            public void onConverted(Message2 message2) {
                                refreshHandler.sendEmptyMessage(0);
                                // The caller's handler hears -1 only after the failed message is
                                // stored.
                                if (handler != null) {
                                    handler.sendEmptyMessage(-1);
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(IMMessage message) {
                        logger.debug("Message prepare.");
                        if (doctor != null) {
                            message.setFromAccount(doctor.getDoctorId());
                        }
                        // Only a resend passes a key, so only then is the stored row given the new
                        // uuid.
                        if (key != null) {
                            SessionManager.getDataManager().getMessageDao().updateMsgId(key, message.getUuid());
                        }
                        if (!Utils2.isNetworkConnected(App.getInstance())) {
                            message.setStatus(MsgStatusEnum.fail);
                        }
                        MessageConverter.getInstance().convertWithStatus(message, "sending", "local", new MessageConverter.ConvertCallback() {
                            @Override
                            public void onConverted(Message2 message2) {
                                refreshHandler.sendEmptyMessage(0);
                            }
                        });
                    }

                    @Override
                    public void onException(Throwable e) {
                        logger.error("Exception", e);
                    }

                    @Override
                    public void onSent(IMMessage message) {
                        logger.debug("Message success.UUID is {}.", message.getUuid());
                        MessageConverter.getInstance().convertSuccess(message, "local", new MessageConverter.ConvertCallback() {
                            @Override
                            public void onConverted(Message2 message2) {
                                if (showTip) {
                                    insertLocalMessage();
                                }
                                // The caller hears 0 after the sent message is stored and any tip
                                // is inserted.
                                if (handler != null) {
                                    handler.sendEmptyMessage(0);
                                }
                                refreshHandler.sendEmptyMessage(0);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    }

    /**
     * Posts the adopt request on a new thread, because HttpRequester.requestJson returns the body
     * directly. On code 0 with finish true it opens the closing dialog under request code 84.
     * Otherwise it reloads the consultation, after a success toast when type is "TRANSFERS". A
     * null body or non-zero code ends here.
     */
    public void adoptAdvice(final boolean finish, final String transferHospital, final String type) {
        logger.debug("Adopt advices.");
        // Created on the calling thread, so the toast runs on that thread's Looper and not on the
        // worker below; the caller must have a Looper.
        final Handler handler = new Handler(){
            @Override
            public void dispatchMessage(android.os.Message msg) {
                super.dispatchMessage(msg);
                Toast.makeText(activity, activity.getString(R.string.tips_operation_success), Toast.LENGTH_SHORT).show();
            }
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("consultationId", activity.getMainBean().getConsultationId());
                params.put("transferHospital", transferHospital);
                params.put("type", type);
                // activity.messageHandler is handed to the requester, which can report its own
                // errors through it.
                JSONObject object = HttpRequester.requestJson(activity, "post", "https://api.consult.example/app/consultation/agree-advice", params, activity.messageHandler);
                if (object != null) {
                    try {
                        int code = object.getInt("code");
                        logger.debug("Adopt advices result code is {}.", code);
                        if (code == 0) {
                            if (finish) {
                                activity.startActivityForResult(new Intent(activity, AdoptDialogActivity.class), 84);
                            } else {
                                if ("TRANSFERS".equals(type)) {
                                    handler.sendEmptyMessage(0);
                                }
                                loadConsultation();
                            }
                        }
                    } catch (JSONException e) {
                        logger.error("Adopt advices JSON error.", e);
                    }
                }
            }
        };
        (new Thread(runnable)).start();
    }

    /**
     * Fetches the doctors of this consultation. On a non-null result it replaces their stored
     * group, records the video-call limit and redraws the doctor icons.
     */
    public void loadDoctors() {
        try {
            HttpClient2.get(activity, "https://api.consult.example/app/consultation/get-doctors", new ParamsBuilder().put("consultationId", activity.getConsultationId()).getParams(), new ResponseCallback(activity) {
                public void onSuccess(ContactBeanWrapper wrapper) {
                    if (wrapper != null) {
                        SessionManager.getDataManager().getDoctorGroupDao().saveDoctors(wrapper.doctors, activity.getConsultationId());
                        // doctorVideoNum from the response is stored in SessionManager.maxAvChatDoctors
                        // before the doctor icons are redrawn.
                        SessionManager.maxAvChatDoctors = wrapper.doctorVideoNum;
                        activity.refreshDoctorIcons();
                    }
                }

                @Override
                public void onResponse(Object o) {
                    // The generic response is cast to ContactBeanWrapper and passed to onSuccess
                    // above, which handles a null wrapper by doing nothing.
                    onSuccess((ContactBeanWrapper) o);
                }
            });
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }
}
