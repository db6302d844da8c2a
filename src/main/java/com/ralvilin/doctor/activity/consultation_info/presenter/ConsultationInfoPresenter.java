/*
 * Loads one consultation from the server on a worker thread, stores it in the local ward,
 * consultation-info, words and media tables, and then asks the owning ConsultationInfoActivity to
 * refresh. It also handles that screen's clicks. fetchConsultation passes the response to
 * parseConsultation, which updates or inserts rows keyed by consultation id and finally posts to
 * finishHandler, so the refresh runs on the Handler's thread. onClick opens follow-up screens,
 * folds and unfolds long texts, sends tracking events and calls adoptAdvices, which posts the
 * doctor's choice and then opens a dialog or reloads. loadThumbnails prefetches thumbnails with
 * Glide, and on failure goes through retryHandler, which shares retryCount across retries.
 */
package com.ralvilin.doctor.activity.consultation_info.presenter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationInfo;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationOptions;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.DiagnosisAdviceActivity;
import com.ralvilin.doctor.activity.consultation_info.view.MediasActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.AdoptDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.AdoptTransferDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.AdvicesWordsDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.CallPhoneDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.DicomActivity;
import com.ralvilin.doctor.activity.consultation_info.view.emr.EMRMenuActivity;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ConsultationInfoPresenter {
    /**
     * One static logger is shared by every presenter instance; it is used only for debug and error
     * output.
     */
    private static Logger logger = LoggerFactory.getLogger(ConsultationInfoPresenter.class);

    /**
     * The screen this presenter reads state from and writes results back to. Worker threads also
     * call into it, not just the main thread.
     */
    private ConsultationInfoActivity activity;
    /**
     * Counts thumbnail reload rounds started by retryHandler. It only ever goes up, so the limit
     * applies across every load this presenter makes, not per call.
     */
    private int retryCount = 0;

    /**
     * Holds the last response seen by fetchConsultation's worker thread, including null when the
     * request returned nothing.
     */
    private JSONObject response;
    // Retries loading the thumbnails while the network is available, up to a limit.
    private Handler retryHandler = new Handler() {
        // Overriding dispatchMessage instead of handleMessage means the retry check runs for every
        // message, whatever its what value, right after the default handling.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Each retry reloads every thumbnail of the consultation, not just the failed one. Two
            // failures in one pass therefore start two full reloads, and each adds one to
            // retryCount until it reaches SessionManager.maxCacheSize.
            if (Utils2.isNetworkOk(activity) && retryCount < SessionManager.maxCacheSize) {
                retryCount += 1;
                loadThumbnails(activity.getConsultationId());
            }
        }
    };

    /**
     * Receives the single message sent at the end of parseConsultation. Because this Handler has
     * no explicit Looper, handleMessage runs on the thread that built the presenter, not on the
     * worker thread that parsed the data.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Any exception from refreshing the screen is logged and dropped, so a failed refresh
            // leaves the stored rows in place and does not crash the Handler's thread.
            try {
                activity.refreshData();
                // Resetting the full-text flag after refreshData returns the screen to its default
                // display mode after each reload.
                activity.setShowFullText(false);
            } catch (Exception e) {
                logger.error("Exception.", e);
            }
        }
    };

    /**
     * The field-initialised Handlers bind to the constructing thread's Looper, so the presenter
     * must be created on a thread that has one, normally the main thread, or construction throws.
     */
    public ConsultationInfoPresenter(ConsultationInfoActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on fetchConsultation's worker thread. It copies the consultation JSON into four local
     * tables in a fixed order. First comes the ward row, then the consultation-info row, whose id
     * the words and media rows then reference. The activity's flags are set last, and only then is
     * the refresh posted. A JSONException from any required field stops the method partway, so
     * earlier writes stay and no refresh is posted.
     */
    private void parseConsultation(JSONObject consultation) throws JSONException {
        logger.debug("Parse consultation.");
        // Switched on at the start of parsing. The EMR click in onClick shows a toast instead of
        // opening the record while this flag is off.
        activity.setServiceEnabled(true);

        Ward curWard;
        // The first stored ward for this consultation is reused, so its earlier local state
        // carries into the update; with no match a fresh Ward is built and later inserted.
        List<Ward> curWards = SessionManager.getDataManager().getWardDao().queryByConsultationId(activity.getConsultationId());
        if (curWards.size() > 0) {
            curWard = curWards.get(0);
        } else {
            curWard = new Ward();
        }

        JSONObject patient = consultation.optJSONObject("patient");
        JSONObject hospital = consultation.optJSONObject("hospital");
        JSONObject appliedDoctor = consultation.optJSONObject("appliedDoctor");
        JSONObject invitedDoctor = consultation.optJSONObject("invitedDoctor");
        // The hospital and depts lookups call into appliedDoctor and invitedDoctor directly, so
        // both objects must be present in the consultation JSON.
        JSONObject appliedHospital = appliedDoctor.optJSONObject("hospital");
        JSONObject invitedHospital = invitedDoctor.optJSONObject("hospital");
        JSONArray appliedDepts = appliedDoctor.optJSONArray("depts");
        JSONArray invitedDepts = invitedDoctor.optJSONArray("depts");

        // Missing numeric fields become "0" through optLong, and missing strings become empty
        // through optString. For example, a response without updateTime stores "0" as the update
        // time. Role is "INVITED" when isInvited is true and "APPLIED" otherwise. setReadState
        // appears twice in this chain. The second call runs last, and its argument is read from
        // curWard.isRead() after the earlier setRead call in the same chain has already run.
        curWard.setConsultationId(activity.getConsultationId())
                .setCreationTime(String.valueOf(consultation.optLong("creationTime")))
                .setUpdateTime(String.valueOf(consultation.optLong("updateTime")))
                .setPurpose(consultation.optString("purpose"))
                .setUnprocessed("UNANSWERED".equals(consultation.optString("status")))
                .setHasEmr(consultation.optBoolean("hasEmr"))
                .setHasNewMedias(consultation.optBoolean("hasNewMedias"))
                .setHasNewDicom(consultation.optBoolean("hasNewDicom"))
                .setHasNewEmr(consultation.optBoolean("hasNewEmr"))
                .setCanAddMedias(consultation.optBoolean("canAddMedias"))
                .setHasDicom(consultation.optBoolean("hasDicom"))
                .setCanAddAdditionAdvice(consultation.optBoolean("canAddAdditionAdvice"))
                .setCanCallPatient(consultation.optBoolean("canCallPatient"))
                .setCanCallDoctor(consultation.optBoolean("canCallDoctor"))
                .setReadState(1)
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
                .setConversationId(consultation.optString("conversationId"))
                .setRead(consultation.optBoolean("read"))
                .setDraft(consultation.optString("draft"))
                .setDraftUpdateTime(consultation.optLong("draftUpdateTime"))
                .setInProgress(consultation.optBoolean("inProgress"))
                .setStatus(consultation.optString("status"))
                .setReadState(curWard.isRead() ? 1 : 0)
                .setHospitalId(hospital.optString("id"))
                .setHospitalName(hospital.optString("name"))
                .setEventsJson(consultation.optJSONArray("events"))
                .setAppliedDoctorPhone(appliedDoctor.optString("phone"))
                .setInvitedDoctorPhone(invitedDoctor.optString("phone"))
                .setRole(consultation.optBoolean("isInvited") ? "INVITED" : "APPLIED");
        // An existing ward row is updated in place, and a new one is inserted; the same choice
        // between update and insert is repeated below for the info and media rows.
        if (curWards.size() > 0) {
            curWard.setInfoPending(curWards.get(0).isInfoPending())
                    .setHasInfo(curWards.get(0).isHasInfo());
            SessionManager.getDataManager().getWardDao().update(curWard);
        } else {
            SessionManager.getDataManager().getWardDao().insert(curWard);
        }

        ConsultationInfo consultationInfo;
        // Looked up by the ward's consultation id. As with the ward, the first match is reused so
        // that its row id stays stable for the words and media rows that point to it.
        List<ConsultationInfo> infos = SessionManager.getDataManager().getConsultationInfoDao().queryByConsultationId(curWard.getConsultationId());
        if (infos.size() > 0) {
            consultationInfo = infos.get(0);
        } else {
            consultationInfo = new ConsultationInfo();
        }

        consultationInfo.setConsultationId(curWard.getConsultationId())
                .setPatientInfo(consultation.optString("patientInfo"))
                .setRejectReason(consultation.optString("rejectReason"))
                .setHandleTime(String.valueOf(consultation.optLong("handleTime")));

        JSONObject advice = consultation.optJSONObject("advice");
        // Advice fields are only written when the consultation carries an advice object; otherwise
        // any advice already stored on a reused row is left as it was.
        if (advice != null) {
            JSONObject adviceDoctor = advice.optJSONObject("doctor");
            JSONObject adviceHospital = advice.optJSONObject("hospital");
            JSONArray adviceDepts = adviceDoctor.optJSONArray("depts");
            // A missing depts array is replaced with an empty one so that toString stores "[]"
            // rather than failing.
            adviceDepts = adviceDepts == null ? new JSONArray() : adviceDepts;

            consultationInfo.setSign(advice.optString("sign"))
                    .setAdviceContent(advice.optString("content"))
                    .setAdviceDoctorId(String.valueOf(adviceDoctor.optLong("id")))
                    .setAdviceDoctorIcon(adviceDoctor.optString("icon"))
                    .setAdviceDoctorName(adviceDoctor.optString("name"))
                    .setAdviceDoctorPhone(adviceDoctor.optString("phone"))
                    .setAdviceDoctorTitle(adviceDoctor.optString("title"))
                    .setAdviceHospitalId(String.valueOf(adviceHospital.optLong("id")))
                    .setAdviceHospitalName(adviceHospital.optString("name"))
                    .setAdviceDoctorDepts(adviceDepts.toString())
                    .setAdviceTime(String.valueOf(advice.optLong("creationTime")));

            // The advice attachments come from the reMedias array and are handed to the info
            // object in one call.
            consultationInfo.replaceAttachments(advice.optJSONArray("reMedias"));
        }

        if (infos.size() > 0) {
            SessionManager.getDataManager().getConsultationInfoDao().update(consultationInfo);
        } else {
            // The row id returned by insert is kept on the object. The words and media rows
            // written below use it as their parent key, so this step must come before them.
            consultationInfo.setId((int) SessionManager.getDataManager().getConsultationInfoDao().insert(consultationInfo));
        }

        JSONArray adviceRecords = consultation.optJSONArray("additionAdvices");
        // The words rows are replaced as a whole. The old rows for this info id are deleted and
        // each entry is inserted again, so the stored set mirrors the array. When additionAdvices
        // is absent the old rows are left untouched.
        if (adviceRecords != null) {
            SessionManager.getDataManager().getWordsDao().deleteByConsultationInfoId(String.valueOf(consultationInfo.getId()));
            for (int i = 0; i < adviceRecords.length(); i++) {
                // getJSONObject throws when an entry is not an object. The exception leaves this
                // method, and fetchConsultation turns it into its JSON error message.
                JSONObject adviceRecord = adviceRecords.getJSONObject(i);
                ConsultationRecord consultationRecord = new ConsultationRecord();
                consultationRecord.setConsultationInfoId(String.valueOf(consultationInfo.getId()))
                        .setCreationTime(String.valueOf(adviceRecord.optLong("creationTime")))
                        .setAdvice(adviceRecord.optString("content"))
                        .setAttachments(adviceRecord.optJSONArray("medias"));
                SessionManager.getDataManager().getWordsDao().insertWordsInfo(consultationRecord);
            }
        }

        // Unlike the optional arrays above, medias is required. getJSONArray throws when it is
        // missing, which happens after the ward and info rows are already saved.
        JSONArray medias = consultation.getJSONArray("medias");
        for (int i = 0; i < medias.length(); i++) {
            JSONObject media = medias.getJSONObject(i);
            ConsultationOptions options;
            // Media rows are matched by the pair of info id and media id. The media id is only set
            // on new rows, since a matched row already has it.
            List<ConsultationOptions> optionsList = SessionManager.getDataManager().getMediaDao().queryByMedia(String.valueOf(consultationInfo.getId()), media.optString("id"));
            if (optionsList.size() > 0) {
                options = optionsList.get(0);
            } else {
                options = new ConsultationOptions();
                options.setMediaId(media.optString("id"));
            }

            // The media row's consultation id is set to the consultation-info row id, not to the
            // server consultation id.
            options.setConsultationId(String.valueOf(consultationInfo.getId()))
                    .setThumbnailUrl(media.optString("thumbnail"))
                    .setName(media.optString("name"))
                    .setDescription(media.optString("description"))
                    .setType(media.optString("type"))
                    .setContent(media.optString("content"))
                    .setCompressImg(media.optString("compressImg"));
            // isNull is true both for a missing size and for an explicit JSON null, and both store
            // "0". A size of 2048 is stored as "2048".
            if (!media.isNull("size")) {
                options.setSize(String.valueOf(media.optLong("size")));
            } else {
                options.setSize("0");
            }

            if (optionsList.size() > 0) {
                SessionManager.getDataManager().getMediaDao().update(options);
            } else {
                SessionManager.getDataManager().getMediaDao().insert(options);
            }
        }

        // These flags are set on the activity from the worker thread before the refresh is posted,
        // so refreshData can read them when it runs.
        activity.setHasDiseaseCase(consultation.optBoolean("hasEmr"));
        activity.setHasDicom(consultation.optBoolean("hasDicom"));
        activity.setCanCallPatient(consultation.optBoolean("canCallPatient"));
        activity.setHasDoctorPhone(consultation.optBoolean("canCallDoctor"));

        // Posting to finishHandler moves the refresh onto the Handler's thread; this is the only
        // place the refresh is triggered after a fetch.
        finishHandler.sendEmptyMessage(0);
    }

    /**
     * Starts a new thread for each call, so two quick calls run two requests and two parses at
     * once. The request carries the consultation id. Its outcome is reported through the
     * activity's messageHandler with fixed codes, and a null response is left without further
     * handling here.
     */
    private void fetchConsultation() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> parameter = new HashMap<>();
                parameter.put("id", activity.getConsultationId());

                JSONObject response = HttpRequester.requestJson(activity, "get", "https://api.consult.example/app/consultation/",
                        parameter, activity.messageHandler);
                ConsultationInfoPresenter.this.response = response;
                if (response != null) {
                    try {
                        // A response without an integer code throws here and ends in the catch
                        // below, the same as a malformed body.
                        int code = response.getInt("code");
                        logger.debug("Get data result code is {}.", code);
                        // Only code 0 is treated as success. Any other code sends one fixed
                        // message to the activity, and nothing is parsed or stored.
                        if (code == 0) {
                            // Both the data and consultation objects are required; if either is
                            // missing, getJSONObject throws and the catch below reports it.
                            parseConsultation(response.getJSONObject("data").getJSONObject("consultation"));
                        } else {
                            activity.messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException e) {
                        activity.messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Public entry point used by the activity and by adoptAdvices after a successful adoption; it
     * simply starts a fetch.
     */
    public void loadConsultation() {
        logger.debug("Get consultation information.");
        fetchConsultation();
    }

    /**
     * Dispatches on the clicked view's id. Most branches read the activity's current record and
     * detail objects, so they rely on a consultation already loaded by parseConsultation and
     * refreshData. Screens opened with startActivityForResult use fixed request codes that the
     * activity must match when results come back.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnFillAdvice:
                logger.debug("Click to fill in advice.");
                Bundle adviceData = new Bundle();
                adviceData.putString("id", activity.getConsultationId());
                adviceData.putString("events", activity.getConsultationRecord().getEventsJson());

                // The button's current text decides the mode. When it no longer shows the fixed
                // initial label, the screen opens in supplementary mode with type "words". When it
                // does, the first advice is being written.
                if (!"填写协诊意见".equals(activity.getFillAdviceButton().getText())) {
                    adviceData.putString("type", "words");
                    UmengTracker.getInstance().onEvent(activity, "click_advice_words");
                    EventTracker.getInstance().trackEvent(activity, "协诊详情-补充意见");

                    // The tips flag defaults to true and is cleared before the tips dialog opens.
                    // The dialog therefore shows only once per install, and on that click the
                    // advice editor is not opened, because of the return below.
                    boolean showAdviceWordsTips = SessionManager.getSharedPrefs(activity).getBoolean("IS_ADVICE_WORDS_TIPS", true);
                    if (showAdviceWordsTips) {
                        SessionManager.getSharedPrefs(activity).edit()
                                .putBoolean("IS_ADVICE_WORDS_TIPS", false)
                                .apply();
                        Intent intent = new Intent(activity, AdvicesWordsDialogActivity.class);
                        intent.putExtra("data", adviceData);
                        activity.startActivityForResult(intent, 82);
                        return;
                    }
                } else {
                    UmengTracker.getInstance().onEvent(activity, "click_advice");
                    EventTracker.getInstance().trackEvent(activity, "协诊详情-点击填写意见");

                    // Only the first-advice path passes the saved draft and its time. The
                    // supplementary path sends just the id and events.
                    adviceData.putString("draft", activity.getConsultationRecord().getDraft());
                    adviceData.putString("draftUpdateTime", String.valueOf(activity.getConsultationRecord().getDraftUpdateTime()));

                }
                // Reached by both modes, except for the first supplementary click that showed the
                // tips dialog.
                Intent intent = new Intent(activity, DiagnosisAdviceActivity.class);
                intent.putExtra("data", adviceData);
                activity.startActivityForResult(intent, 80);
                break;
            case R.id.llAdviceArrow:
                logger.debug("Click handle arrow.");
                // The current line count tells whether the text is expanded. More than three lines
                // counts as expanded and is folded back. Otherwise the full text is shown with no
                // line limit and the arrow is flipped.
                if (activity.getAdviceText().getLineCount() > 3) {
                    // getLineEnd(2) is the character offset where the third line ends. Three
                    // characters are dropped so that "..." fits on that line. For example, if the
                    // third line ends at 120, the first 117 characters plus "..." are shown.
                    int lineEndIndex = activity.getAdviceText().getLayout().getLineEnd((2));
                    String text = activity.getConsultationDetail().getAdviceContent().subSequence(0, lineEndIndex - 3) + "...";
                    activity.getAdviceText().setText(text);
                    activity.getAdviceArrow().setImageResource(R.drawable.double_down_arrow);
                } else {
                    activity.getAdviceText().setText(activity.getConsultationDetail().getAdviceContent());
                    activity.getAdviceText().setMaxLines(Integer.MAX_VALUE);
                    activity.getAdviceArrow().setImageResource(R.drawable.double_up_arrow);
                }

                activity.getAdviceText().invalidate();
                break;
            case R.id.llPatientArrow:
                logger.debug("Click patient arrow.");
                // Same toggle as the advice text, with a five-line limit: line index 4 marks the
                // end of the fifth line.
                if (activity.getDiseaseText().getLineCount() > 5) {
                    int lineEndIndex = activity.getDiseaseText().getLayout().getLineEnd((4));
                    String text = activity.getConsultationDetail().getPatientInfo().subSequence(0, lineEndIndex - 3) + "...";
                    activity.getDiseaseText().setText(text);
                    activity.getPatientArrow().setImageResource(R.drawable.double_down_arrow);
                } else {
                    activity.getDiseaseText().setText(activity.getConsultationDetail().getPatientInfo());
                    activity.getDiseaseText().setMaxLines(Integer.MAX_VALUE);
                    activity.getPatientArrow().setImageResource(R.drawable.double_up_arrow);
                }
                activity.getDiseaseText().invalidate();
                break;
            case R.id.llReasonArrow:
                logger.debug("Click reject reason arrow.");
                // Same toggle with a four-line limit, cut at the end of line index 3.
                if (activity.getRejectReasonText().getLineCount() > 4) {
                    int lineEndIndex = activity.getRejectReasonText().getLayout().getLineEnd((3));
                    String text = activity.getConsultationDetail().getRejectReason().subSequence(0, lineEndIndex - 3) + "...";
                    activity.getRejectReasonText().setText(text);
                    activity.getReasonArrow().setImageResource(R.drawable.double_down_arrow);
                } else {
                    activity.getRejectReasonText().setText(activity.getConsultationDetail().getRejectReason());
                    activity.getRejectReasonText().setMaxLines(Integer.MAX_VALUE);
                    activity.getReasonArrow().setImageResource(R.drawable.double_up_arrow);
                }
                activity.getRejectReasonText().invalidate();
                break;
            case R.id.llRequestArrow:
                logger.debug("Click request arrow.");

                // Same five-line toggle, but the text comes from the consultation record's
                // purpose, not from the detail object.
                if (activity.getPurposeText().getLineCount() > 5) {
                    int lineEndIndex = activity.getPurposeText().getLayout().getLineEnd((4));
                    String text = activity.getConsultationRecord().getPurpose().subSequence(0, lineEndIndex - 3) + "...";
                    activity.getPurposeText().setText(text);
                    activity.getPurposeArrow().setImageResource(R.drawable.double_down_arrow);
                } else {
                    activity.getPurposeText().setText(activity.getConsultationRecord().getPurpose());
                    activity.getPurposeText().setMaxLines(Integer.MAX_VALUE);
                    activity.getPurposeArrow().setImageResource(R.drawable.double_up_arrow);
                }
                activity.getPurposeText().invalidate();
                break;
            case R.id.llMedias:
                JSONObject params = new JSONObject();
                logger.debug("Click into MediasActivity.");
                Bundle mediasBundle = new Bundle();
                // The media screen gets both the local detail id and the server consultation id.
                // The tracking event below always reports "yes", because this branch never refuses
                // the click.
                mediasBundle.putString("id", activity.getDetailId());
                mediasBundle.putString("consultationId", activity.getConsultationId());
                Intent mediasIntent = new Intent(activity, MediasActivity.class);
                mediasIntent.putExtra("data", mediasBundle);
                activity.startActivity(mediasIntent);

                UmengTracker.getInstance().onEvent(activity, "click_media");
                try {
                    params.put("是否能点击", "yes");
                    EventTracker.getInstance().trackEventWithParams(activity, "协诊详情-附件", params);
                } catch (JSONException e) {
                    // ignore.
                }
                break;
            case R.id.llEMR:
                params = new JSONObject();
                String isClick = "no";
                // parseConsultation sets this flag at its start, so until a parse begins the
                // record cannot be opened and only a toast is shown.
                if (!activity.isServiceEnabled()) {
                    Toast.makeText(activity, "病历暂未更新成功，请稍后重试", Toast.LENGTH_SHORT).show();
                } else if (activity.getConsultationRecord().isHasEmr()) {
                    logger.debug("Open EMRActivity.");
                    // isClick becomes "yes" only when the record screen actually opens. The
                    // tracking event below is sent in every case, with whichever value applies.
                    isClick = "yes";
                    Bundle emrBundle = new Bundle();
                    emrBundle.putString("consultationId", activity.getConsultationId());
                    emrBundle.putString("name", activity.getPatientName());
                    Intent emrIntent = new Intent(activity, EMRMenuActivity.class);
                    emrIntent.putExtra("data", emrBundle);
                    activity.startActivity(emrIntent);

                    UmengTracker.getInstance().onEvent(activity, "click_emr");
                } else {
                    Toast.makeText(activity, "未与HIS对接", Toast.LENGTH_SHORT).show();
                }

                try {
                    params.put("是否能点击", isClick);
                    EventTracker.getInstance().trackEventWithParams(activity, "协诊详情-病历", params);
                } catch (JSONException e) {
                    // ignore.
                }
                break;
            case R.id.llDicom:
                params = new JSONObject();
                isClick = "no";
                // Unlike the EMR branch, there is no check on the service flag here; only the
                // record's hasDicom value decides.
                if (activity.getConsultationRecord().isHasDicom()) {
                    logger.debug("Open DICOM.");
                    isClick = "yes";
                    Bundle ecgBundle = new Bundle();
                    ecgBundle.putString("consultationId", activity.getConsultationId());
                    ecgBundle.putString("name", activity.getPatientName());
                    Intent ecgIntent = new Intent(activity, DicomActivity.class);
                    ecgIntent.putExtra("data", ecgBundle);
                    activity.startActivity(ecgIntent);

                    UmengTracker.getInstance().onEvent(activity, "click_dicom");
                } else {
                    Toast.makeText(activity, "申请医生未上传DICOM", Toast.LENGTH_SHORT).show();
                }

                try {
                    params.put("是否能点击", isClick);
                    EventTracker.getInstance().trackEventWithParams(activity, "协诊详情-DICOM", params);
                } catch (JSONException e) {
                    // ignore.
                }
                break;
            case R.id.llDoctorChat:
            case R.id.rlChat:
                params = new JSONObject();
                try {
                    params.put("是否能点击", "yes");
                    EventTracker.getInstance().trackEventWithParams(activity, "协诊详情-进入会话", params);
                } catch (JSONException e) {
                    // ignore.
                }

                // The conversation is opened by a broadcast rather than a direct activity start,
                // so whichever receiver handles this action decides how to show it.
                Intent doctorIntent = new Intent(BroadcastActions.ACTION_INTO_CONVERSATION);
                Bundle doctorData = new Bundle();
                doctorData.putString("id", activity.getConsultationId());
                doctorData.putString("targetId", activity.getConversationId());
                doctorData.putBoolean("hasPhone", activity.isDoctorPhoneEnabled());
                // When the activity knows a doctor name, the title is the other party's name. An
                // APPLIED user sees the invited doctor, and any other role sees the applied
                // doctor. Otherwise a fixed chat title is used.
                if (activity.getDoctorName() != null) {
                    String type = activity.getConsultationRecord().getAppliedDoctorName();
                    if ("APPLIED".equals(activity.getConsultationRecord().getRole())) {
                        type = activity.getConsultationRecord().getInvitedDoctorName();
                    }
                    doctorData.putString("title", type);
                } else {
                    doctorData.putString("title", "协诊聊天");
                }

                // A null patient name, the literal text "null" or an empty string all send an
                // empty patient value.
                if (activity.getPatientName() != null && !"null".equals(activity.getPatientName()) && activity.getPatientName().length() > 0) {
                    doctorData.putString("patient", activity.getPatientName());
                } else {
                    doctorData.putString("patient", "");
                }
                doctorIntent.putExtra("data", doctorData);
                activity.sendBroadcast(doctorIntent);
                break;
            case R.id.imgGuideFinishConsultation:
            case R.id.llGuideFinishConsultation:
                activity.hideFinishGuide();
                break;
            case R.id.llConfirm:
                logger.debug("Into chat.");
                // While the finish guide is visible, the first tap only hides it; the user must
                // tap again to confirm.
                if (activity.isFinishGuideShown()) {
                    activity.hideFinishGuide();
                    break;
                }
                try {
                    JSONArray events = new JSONArray(activity.getConsultationRecord().getEventsJson());
                    String answerType = "";
                    boolean isTransferHospital = false;
                    // Looks for a transfer-hospital event; its answer type tells whether it was answered.
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject dialog = events.getJSONObject(i);
                        if (dialog != null) {
                            String eventType = dialog.optString("eventType");
                            // answerType is overwritten for each event examined. After the loop it
                            // holds the answer of the first TRANSFER_HOSPITAL event. If there is
                            // none, it holds the last event's answer, which is then unused because
                            // isTransferHospital stays false.
                            answerType = dialog.optString("answerType");
                            if ("TRANSFER_HOSPITAL".equals(eventType)) {
                                isTransferHospital = true;
                                break;
                            }
                        }
                    }
                    // Both confirm layouts are hidden before any request or dialog starts. A
                    // malformed events string throws earlier, so in that case they stay visible
                    // and the error is only logged.
                    activity.getConfirmConsultationLayout().setVisibility(View.GONE);
                    activity.getConfirmLayout().setVisibility(View.GONE);

                    // An unanswered transfer event means the user must first choose in the
                    // transfer dialog. No request is sent from here, and the adopt type is set to
                    // "ALL" for that dialog's result.
                    if (isTransferHospital && answerType.length() == 0) {
                        activity.setAdoptType("ALL");
                        activity.startActivityForResult(new Intent(activity, AdoptTransferDialogActivity.class), 85);
                        break;
                    }

                    // With no pending transfer choice, the advice is confirmed straight away and
                    // transfer is refused; on success the adoption dialog is shown.
                    adoptAdvices(true, "REFUSE_TRANSFER", "CONFIRM");
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
                break;
            // A default placed before a case label does not change matching in a Java switch.
            // llPhone below is still selected by its own id.
            default:
                break;
            case R.id.llPhone:
                Intent callIntent = new Intent(activity, CallPhoneDialogActivity.class);
                Bundle callData = new Bundle();
                // The call dialog hides the doctor option only for the APPLIED role; any other
                // role, including null, shows it.
                if ("APPLIED".equals(activity.getConsultationRecord().getRole())) {
                    callData.putBoolean("IS_SHOW_DOCTOR", false);
                } else {
                    callData.putBoolean("IS_SHOW_DOCTOR", true);
                }
                callIntent.putExtra("data", callData);
                activity.startActivityForResult(callIntent, 86);
                break;
        }
    }

    /**
     * Prefetches each stored thumbnail into Glide's cache without decoding it. A success is only
     * logged. Every failure sends one message to retryHandler, which may reload the whole list.
     */
    public void loadThumbnails(String consultationId) {
        // Media rows are looked up by the id passed in, and retryHandler passes the activity's
        // consultation id.
        List<ConsultationOptions> mediaList = SessionManager.getDataManager().getMediaDao().queryByConsultationId(consultationId);
        try {
            for (final ConsultationOptions media : mediaList) {
                logger.debug("Load thumbnail.Url is {}.", media.getThumbnailUrl());

                Glide.with(activity)
                        .load(media.getThumbnailUrl())
                        .downloadOnly(new SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                                logger.debug("Load thumbnail success.File folder path is {}.", resource.getParent());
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
     * Posts the adoption choice on a new thread. On code 0, isShowDialog true opens the adoption
     * dialog. Otherwise a toast is shown only for type "TRANSFERS", and the consultation is
     * reloaded. A non-zero code, a null response or a JSON error leaves the screen unchanged apart
     * from a log entry.
     */
    public void adoptAdvices(final boolean isShowDialog, final String transferHospital, final String type) {
        logger.debug("Adopt advices.");
        // Built on the calling thread, so the success toast is shown on that thread's Looper and
        // not on the worker thread that sends the message.
        final Handler resultHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
            }
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> parameter = new HashMap<>();
                // The consultation id comes from the activity's current record, so a record must
                // be loaded before this is called.
                parameter.put("consultationId", activity.getConsultationRecord().getConsultationId());
                parameter.put("transferHospital", transferHospital);
                parameter.put("type", type);

                JSONObject response = HttpRequester.requestJson(activity, "post", "https://api.consult.example/app/consultation/agree-advice",
                        parameter, activity.messageHandler);

                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        logger.debug("Adopt advices result code is {}.", code);
                        if (code == 0) {
                            if (isShowDialog) {
                                // startActivityForResult is called directly from the worker thread
                                // here; the fixed request code identifies this dialog when the
                                // result returns to the activity.
                                activity.startActivityForResult(new Intent(activity, AdoptDialogActivity.class), 84);
                            } else {
                                if ("TRANSFERS".equals(type)) {
                                    resultHandler.sendEmptyMessage(0);
                                }
                                // Reloads from the server so that the stored rows and the screen
                                // reflect the adoption just posted.
                                loadConsultation();
                            }
                        }
                    } catch (JSONException e) {
                        logger.error("Adopt advices JSON error.", e);
                    }
                }
            }
        };

        new Thread(runnable).start();
    }
}
