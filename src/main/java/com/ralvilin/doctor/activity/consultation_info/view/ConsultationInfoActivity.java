/*
 * Shows one consultation's details: the other doctor, patient data, the answer with its voice
 * clips, follow-up words and the handling status, all read from local DAOs through
 * SessionManager's data manager. onCreate binds the views and calls refreshData, which fills the
 * sections from the stored Ward record and its ConsultationInfo detail row and marks related push
 * notices processed. Clicks go to ConsultationInfoPresenter, and child-screen results come back
 * through onActivityResult by request code. Voice taps play through one MediaPlayer guarded by
 * playerLock, downloading on a worker thread first when needed, while main-thread Handlers retry
 * image loads and reset playback.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationAttachment;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationInfo;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.consultation_info.presenter.ConsultationInfoPresenter;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.AdoptTransferDialogActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.listener.NoDoubleClickListener;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.download.FileDownloader;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 协诊详情页
 */
@Deprecated
public class ConsultationInfoActivity extends BaseActivity implements View.OnClickListener {
    private static Logger logger = LoggerFactory.getLogger(ConsultationInfoActivity.class);
    /**
     * Preference key for the voice-clip hint: while it reads true (the default), every bound voice
     * row plays a short nudge animation, and onDestroy writes it false once this screen has shown
     * any voice attachment.
     */
    private static String firstGuideAdviceKey = "FIRST_GUIDE_ADVICE_VOICE";
    private LinearLayout scrollLayout;
    private LinearLayout confirmConsultationLayout;
    private LinearLayout confirmLayout;
    private ImageButton moreButton;
    private TextView doctorName;
    private TextView doctorTitle;
    private TextView requestNameTips;
    private TextView hospitalText;
    private TextView requestTimeText;
    private ImageView headImage;
    private TextView purposeText;
    private LinearLayout purposeArrowLayout;
    private ImageView purposeArrow;
    private LinearLayout doctorChatLayout;
    private TextView chatPoint;
    private LinearLayout patientLayout;
    private TextView patientNameView;
    private TextView patientSex;
    private TextView patientAge;
    private TextView patientBedNo;
    private LinearLayout diseaseLayout;
    private TextView diseaseText;
    private LinearLayout patientArrowLayout;
    private ImageView patientArrow;
    private LinearLayout mediasLayout;
    private ImageView mediasImage;
    private LinearLayout emrLayout;
    private ImageView emrImage;
    private LinearLayout dicomLayout;
    private ImageView dicomImage;
    private TextView picturesText;
    private LinearLayout phoneLayout;
    private ImageView phoneImage;
    private TextView emrPoint;
    private TextView dicomPoint;
    private TextView mediasPoint;
    private LinearLayout adviceLayout;
    private TextView handleDoctorName;
    private TextView handleDoctorTitle;
    private TextView handleHospital;
    private TextView handleTime;
    private TextView adviceText;
    private LinearLayout transferLayout;
    private TextView agreeTransferText;
    private LinearLayout adviceArrowLayout;
    private ImageView adviceArrow;
    private RelativeLayout chatLayout;
    private TextView bigChatPoint;
    private Button fillAdviceButton;
    private TextView chatText;
    private TextView smallChatText;
    private TextView phoneText;
    private TextView smallPhoneText;
    private ImageView adviceIcon;
    private String adviceDoctorIcon;
    private LinearLayout wordsLayout;
    private LinearLayout draftLayout;
    private TextView draftText;
    private TextView draftFromText;
    private LinearLayout adviceVoicesLayout;
    private ListView itemList;
    private ContentListAdapter adviceAdapter;
    private MediaPlayer mediaPlayer;
    /**
     * Guards mediaPlayer, voicePlaying and voiceRequest, which both the main thread and the
     * download worker threads touch.
     */
    private final Object playerLock = new Object();
    /**
     * Number of the latest voice tap. Each tap increments it under playerLock, and playVoice plays
     * only while its request still equals this value, so a slow download from an earlier tap does
     * not start playback over a newer one.
     */
    private int voiceRequest = 0;
    /**
     * Animation image of the row currently playing. Its tag holds the playing attachment's content
     * URL and is cleared when playback stops, which lets getView move the animation onto a
     * recycled row.
     */
    private ImageView playingVoiceImage;
    private LinearLayout handlerLayout;
    private TextView handlerStatus;
    private TextView handlerTime;
    private LinearLayout rejectReasonLayout;
    private TextView rejectReasonText;
    private LinearLayout reasonArrowLayout;
    private ImageView reasonArrow;
    private LinearLayout guideFinishLayout;
    private ImageView guideFinishImage;
    private ImageView adoptedImage;


    /**
     * Local record loaded by refreshData; stays null until a record with consultationId is found,
     * and is exposed through getConsultationRecord.
     */
    private Ward consultationRecord;
    /**
     * Detail row of the record, holding the advice, attachments and time strings parsed in
     * refreshData; voice downloads write their local paths back into it.
     */
    private ConsultationInfo consultationDetail;

    private String consultationId;
    private String conversationId;
    /**
     * String form of the detail row's id, set near the end of refreshData; stays empty when no
     * detail row exists.
     */
    private String detailId = "";

    private String headImageUrl;
    private FileDownloader downloader;
    private String patientName;
    private String patientPhone;

    /**
     * True while the finish guide overlay is visible; set by updateReplyState and cleared by
     * hideFinishGuide.
     */
    private boolean finishGuideShown = false;
    /**
     * Checked by case 86 before dialing the doctor. Its final value in each refresh comes from
     * isCanCallDoctor alone.
     */
    private boolean doctorPhoneEnabled = false;
    /**
     * Set only for APPLIED records: true when the patient may be called and the consultation is
     * neither expired nor finished.
     */
    private boolean patientPhoneEnabled = false;
    private boolean voicePlaying = false;
    private boolean hasDiseaseCase = false;
    private boolean hasDicom = false;
    private boolean hasPictures = false;
    private boolean serviceEnabled = false;
    private boolean canCallPatient = false;
    private boolean hasDoctorPhone = false;
    /**
     * True when an ANSWERED record has no adopt or reject answer yet. updateReplyState sets it and
     * updateTransferView reads it, so the former must run first.
     */
    private boolean hasReplyButton = false;
    private ConsultationInfoPresenter presenter;

    private long enterTime; //进入协诊详情页时间
    private long returnTime; //返回时间
    /**
     * Sent with the adopt result of request 85. The transfer reply link sets it to TRANSFERS, and
     * setAdoptType lets other callers change it.
     */
    private String adoptType = "ALL";
    /**
     * When false, refreshData leaves the purpose, disease, advice and words text as they are, so a
     * refresh does not collapse text the user has expanded.
     */
    private boolean showFullText = true;
    /**
     * Set when the detail or any follow-up word has voice attachments; onDestroy uses it to retire
     * the voice hint.
     */
    private boolean hasAdviceVoice = false;


    /**
     * Retries done by dispatchHandler, counted together for the head image and the advice icon.
     */
    private int dispatchCount = 0;
    /**
     * Retries a failed Glide load: what 0 reloads the head image, what 1 the advice icon. The load
     * listeners post here on failure. dispatchCount caps the combined retries at
     * SessionManager.maxCacheSize, after which failures are left as they are.
     */
    private Handler dispatchHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (dispatchCount < SessionManager.maxCacheSize) {
                dispatchCount++;
                if (msg.what == 0) {
                    loadHeadImage();
                } else if (msg.what == 1) {
                    loadAdviceIcon();
                }
            }
        }
    };

    /**
     * Resets playback after completion, an error or a failed download. It is posted from the
     * MediaPlayer listener and from worker threads; because this Handler is created with the
     * activity on the main thread, the view changes run there. It stops the row animation,
     * restores the idle drawable, clears the tag and releases the player under playerLock.
     */
    private Handler stopAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.debug("Handler stop animation.");
            if (playingVoiceImage != null) {
                ((AnimationDrawable) playingVoiceImage
                        .getBackground()).stop();
                playingVoiceImage.setBackground(ContextCompat
                        .getDrawable(getApplicationContext(), R.anim.voice_round));
                playingVoiceImage.setTag("");
            }
            try {
                synchronized (playerLock) {
                    voicePlaying = false;
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };


    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_consultation_info;
    }

    /**
     * initialize must run before refreshData, which writes to the views. The id comes from the
     * "id" key of the "data" bundle; without that bundle nothing is loaded here. An exception from
     * refreshData, such as an unparsable time string, is logged and leaves the page partly filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setActionBarTitle("协诊详情");
        // Start of the stay reported by releaseResources.
        enterTime = System.currentTimeMillis();
        initialize();

        Bundle data = this.getIntent().getBundleExtra("data");
        if (data != null) {
            consultationId = data.getString("id");
            try {
                refreshData();
            } catch (Exception e) {
                logger.error("Exception.", e);
            }
        }
    }

    /**
     * If the hint flag is still true, it is written false when a voice attachment was shown and
     * left true otherwise. The player is stopped and Glide's request on the head image is cleared.
     * Any exception is swallowed so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            boolean firstGuide = SessionManager.getSharedPrefs(this).getBoolean(firstGuideAdviceKey, true);
            if (firstGuide) {
                SessionManager.getSharedPrefs(this).edit().putBoolean(firstGuideAdviceKey, hasAdviceVoice ? false : firstGuide).apply();
            }
            stopMusic();
            Glide.clear(headImage);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Playback stops whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopMusic();
    }

    /**
     * onResume also follows onCreate on first show, so the presenter's loadConsultation runs each
     * time the screen becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        presenter.loadConsultation();
    }

    /**
     * Handles only RESULT_OK, by request code: 80 is the advice submission started from case 82,
     * 83 and 84 reload, 85 is the adopt dialog, and 86 carries the call choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 80:
                    logger.debug("Commit advices success.");
                    // RESULT_OK with code 80 assumes a "data" bundle is returned. In the
                    // non-return case, the local record is marked ANSWERED and processed, a
                    // success broadcast is sent, and the activity finishes.
                    Bundle bundle = data.getBundleExtra("data");
                    String type = bundle.getString("type", "");
                    // IS_RETURN defaults to false when missing, which takes the path that marks
                    // the record answered and finishes.
                    boolean isReturn = bundle.getBoolean("IS_RETURN");
                    if (!isReturn) {
                        List<Ward> consultations = (SessionManager.getDataManager()).getConsultationDao().queryById(consultationId);
                        if (consultations.size() > 0) {
                            Ward consultation = consultations.get(0);
                            consultation.setStatus("ANSWERED")
                                    .setUnprocessed(false);
                            (SessionManager.getDataManager()).getConsultationDao().update(consultation);
                        }

                        Intent intent = new Intent(BroadcastActions.ACTION_CONSULTATION_SUCCESS);
                        Bundle paramBundle = new Bundle();
                        paramBundle.putString("id", consultationId);
                        paramBundle.putString("type", type);
                        intent.putExtra("data", paramBundle);
                        this.sendBroadcast(intent);
                        this.finish();
                    } else {
                        presenter.loadConsultation();
                    }
                    // Sent on both branches, including after finish(), so the main data is
                    // refreshed either way.
                    sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA_INITIATIVE));
                    break;
                case 82:
                    logger.debug("Advices words tips.");
                    // Forwards the returned bundle to DiagnosisAdviceActivity under request 80, so
                    // its result lands in case 80; a missing bundle does nothing.
                    Bundle wordBundle = data.getBundleExtra("data");
                    if (wordBundle != null) {
                        Intent adviceIntent = new Intent(this, DiagnosisAdviceActivity.class);
                        adviceIntent.putExtra("data", wordBundle);
                        startActivityForResult(adviceIntent, 80);
                    }
                    break;
                case 83:
                    logger.debug("Refuse result ok.");
                    presenter.loadConsultation();
                    break;
                case 84:
                    presenter.loadConsultation();
                    break;
                case 85:
                    // The STATUS string and the current adoptType go to the presenter. With no
                    // bundle, the result is ignored.
                    Bundle adoptBundle = data.getBundleExtra("data");
                    if (adoptBundle != null) {
                        logger.debug("Adopt success: {}.", adoptBundle.getString("STATUS"));
                        presenter.adoptAdvices(false, adoptBundle.getString("STATUS"), adoptType);
                    }
                    break;
                case 86:
                    Bundle phoneBundle = data.getBundleExtra("data");
                    JSONObject params = new JSONObject();
                    // The network check comes before the bundle is read. With no connection, the
                    // patient-call event is tracked as not clickable and the method returns, even
                    // when the doctor was chosen.
                    if (!KyUtils.networkStatusOK(this)) {
                        Toast.makeText(this, "当前无网络连接，无法发起电话沟通", Toast.LENGTH_SHORT).show();
                        try {
                            params.put("是否能点击", "no");
                            EventTracker.getInstance().trackEventWithParams(this, "协诊详情-打电话给患者", params);
                        } catch (JSONException e) {
                        }
                        return;
                    }
                    if (phoneBundle != null) {
                        // IS_CALL_DOCTOR defaults to false, so a bundle without it is treated as a
                        // patient call.
                        boolean isCallDoctor = phoneBundle.getBoolean("IS_CALL_DOCTOR", false);
                        logger.debug("Call phone: {}.", isCallDoctor);
                        if (isCallDoctor) {
                            if (doctorPhoneEnabled) {
                                try {
                                    params.put("是否能点击", "yes");
                                    EventTracker.getInstance().trackEventWithParams(this, "会话-打电话给医生", params);
                                } catch (JSONException e) {
                                }
                                // Dials the applied doctor's number from consultationRecord, so a
                                // record must have been loaded.
                                Utils2.dialPhone(this, consultationRecord.getAppliedDoctorPhone());
                            } else {
                                Toast.makeText(this, "该医生未预留手机号", Toast.LENGTH_SHORT).show();
                                try {
                                    params.put("是否能点击", "no");
                                    EventTracker.getInstance().trackEventWithParams(this, "会话-打电话给医生", params);
                                } catch (JSONException e) {
                                }
                            }
                        } else {
                            if (patientPhoneEnabled) {
                                try {
                                    params.put("是否能点击", "yes");
                                    EventTracker.getInstance().trackEventWithParams(this, "协诊详情-打电话给患者", params);
                                } catch (JSONException e) {
                                }
                                // The patient is not dialed directly; CallPhoneActivity is opened
                                // with the consultation id and type PATIENT.
                                logger.debug("Open CallPhoneActivity.Type is {}.", "PATIENT");
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("id", consultationId);
                                bundle1.putString("type", "PATIENT");
                                Intent intent = new Intent(this, CallPhoneActivity.class);
                                intent.putExtra("data", bundle1);
                                startActivity(intent);
                                UmengTracker.getInstance().onEvent(this, "click_call_patient");
                            } else {
                                Toast.makeText(this, "该患者未预留手机号", Toast.LENGTH_SHORT).show();
                                try {
                                    params.put("是否能点击", "no");
                                    EventTracker.getInstance().trackEventWithParams(this, "协诊详情-打电话给患者", params);
                                } catch (JSONException e) {
                                }
                            }
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Every listener registered with this activity ends here and goes to the presenter's onClick.
     */
    @Override
    public void onClick(View v) {
        presenter.onClick(v);
    }

    /**
     * Creates the presenter and downloader and binds the views. The more button shows the confirm
     * overlay and a tap on the overlay background hides it again, while clicks on the confirm
     * panel itself go to the presenter.
     */
    private void initialize() {
        presenter = new ConsultationInfoPresenter(this);
        downloader = new FileDownloader();
        scrollLayout = (LinearLayout) this.findViewById(R.id.llScroll);
        confirmConsultationLayout = (LinearLayout) this.findViewById(R.id.llConfirmConsultation);
        confirmLayout = (LinearLayout) this.findViewById(R.id.llConfirm);
        confirmConsultationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmConsultationLayout.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.GONE);
            }
        });
        confirmLayout.setOnClickListener(this);
        moreButton = (ImageButton) this.findViewById(R.id.imgBtnMore);
        moreButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                confirmConsultationLayout.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
            }
        });
        doctorName = (TextView) this.findViewById(R.id.txtDoctorName);
        doctorTitle = (TextView) this.findViewById(R.id.txtDoctorTitle);
        requestNameTips = (TextView) this.findViewById(R.id.txtRequestNameTips);
        hospitalText = (TextView) this.findViewById(R.id.txtHospital);
        requestTimeText = (TextView) this.findViewById(R.id.txtRequestTime);
        headImage = (ImageView) this.findViewById(R.id.imgHead);
        purposeText = (TextView) this.findViewById(R.id.txtPurpose);
        purposeArrowLayout = (LinearLayout) this.findViewById(R.id.llRequestArrow);
        purposeArrowLayout.setOnClickListener(this);
        purposeArrow = (ImageView) this.findViewById(R.id.imgRequestArrow);
        doctorChatLayout = (LinearLayout) this.findViewById(R.id.llDoctorChat);
        doctorChatLayout.setOnClickListener(this);
        chatPoint = (TextView) this.findViewById(R.id.txtChatPoint);
        patientLayout = (LinearLayout) this.findViewById(R.id.llPatient);
        patientNameView = (TextView) this.findViewById(R.id.edtPatientName);
        patientSex = (TextView) this.findViewById(R.id.txtPatientSex);
        patientAge = (TextView) this.findViewById(R.id.txtPatientAge);
        patientBedNo = (TextView) this.findViewById(R.id.txtPatientBedNo);
        diseaseLayout = (LinearLayout) this.findViewById(R.id.llDisease);
        diseaseText = (TextView) this.findViewById(R.id.txtDisease);
        patientArrowLayout = (LinearLayout) this.findViewById(R.id.llPatientArrow);
        patientArrowLayout.setOnClickListener(this);
        patientArrow = (ImageView) this.findViewById(R.id.imgPatientArrow);
        mediasLayout = (LinearLayout) this.findViewById(R.id.llMedias);
        mediasLayout.setOnClickListener(this);
        mediasImage = (ImageView) this.findViewById(R.id.imgMedias);
        emrLayout = (LinearLayout) this.findViewById(R.id.llEMR);
        emrLayout.setOnClickListener(this);
        emrImage = (ImageView) this.findViewById(R.id.imgEmr);
        dicomLayout = (LinearLayout) this.findViewById(R.id.llDicom);
        dicomLayout.setOnClickListener(this);
        dicomImage = (ImageView) this.findViewById(R.id.imgDicom);
        picturesText = (TextView) this.findViewById(R.id.txtPictures);
        phoneLayout = (LinearLayout) this.findViewById(R.id.llPhone);
        phoneLayout.setOnClickListener(this);
        phoneImage = (ImageView) this.findViewById(R.id.imgPhone);
        emrPoint = (TextView) this.findViewById(R.id.txtEmrPoint);
        dicomPoint = (TextView) this.findViewById(R.id.txtDicomPoint);
        mediasPoint = (TextView) this.findViewById(R.id.txtMediasPoint);
        draftLayout = (LinearLayout) this.findViewById(R.id.llDraft);
        draftText = (TextView) this.findViewById(R.id.txtDraft);
        draftFromText = (TextView) this.findViewById(R.id.txtDraftFrom);
        adviceVoicesLayout = (LinearLayout) this.findViewById(R.id.llAdviceVoices);
        // The detail's own voice clips use this adapter; each follow-up word gets its own adapter
        // in showWords.
        adviceAdapter = new ContentListAdapter();
        itemList = (ListView) this.findViewById(R.id.lstItem);
        itemList.setAdapter(adviceAdapter);
        adviceLayout = (LinearLayout) this.findViewById(R.id.llAdvice);
        handleDoctorName = (TextView) this.findViewById(R.id.txtHandleDoctorName);
        handleDoctorTitle = (TextView) this.findViewById(R.id.txtHandleDoctorTitle);
        handleHospital = (TextView) this.findViewById(R.id.txtHandleHospital);
        handleTime = (TextView) this.findViewById(R.id.txtHandleTime);
        adviceText = (TextView) this.findViewById(R.id.txtAdvice);
        transferLayout = (LinearLayout) this.findViewById(R.id.llTransfer);
        agreeTransferText = (TextView) this.findViewById(R.id.txtAgreeTransfer);
        adviceArrowLayout = (LinearLayout) this.findViewById(R.id.llAdviceArrow);
        adviceArrowLayout.setOnClickListener(this);
        adviceArrow = (ImageView) this.findViewById(R.id.imgAdviceArrow);
        chatLayout = (RelativeLayout) this.findViewById(R.id.rlChat);
        chatLayout.setOnClickListener(this);
        bigChatPoint = (TextView) this.findViewById(R.id.txtBigChatPoint);
        fillAdviceButton = (Button) this.findViewById(R.id.btnFillAdvice);
        fillAdviceButton.setOnClickListener(this);
        chatText = (TextView) this.findViewById(R.id.txtChat);
        smallChatText = (TextView) this.findViewById(R.id.txtSmallChat);
        phoneText = (TextView) this.findViewById(R.id.txtPhone);
        smallPhoneText = (TextView) this.findViewById(R.id.txtSmallPhone);
        adviceIcon = (ImageView) this.findViewById(R.id.imgAdviceIcon);
        wordsLayout = (LinearLayout) this.findViewById(R.id.llWords);
        handlerLayout = (LinearLayout) this.findViewById(R.id.llHandler);
        handlerStatus = (TextView) this.findViewById(R.id.txtHandlerStatus);
        handlerTime = (TextView) this.findViewById(R.id.txtHandlerTime);
        rejectReasonLayout = (LinearLayout) this.findViewById(R.id.llRejectReason);
        rejectReasonText = (TextView) this.findViewById(R.id.txtRejectReason);
        reasonArrowLayout = (LinearLayout) this.findViewById(R.id.llReasonArrow);
        reasonArrowLayout.setOnClickListener(this);
        reasonArrow = (ImageView) this.findViewById(R.id.imgReasonArrow);
        adoptedImage = (ImageView) this.findViewById(R.id.imgAdopted);
        guideFinishLayout = (LinearLayout) this.findViewById(R.id.llGuideFinishConsultation);
        guideFinishLayout.setOnClickListener(this);
        guideFinishImage = (ImageView) this.findViewById(R.id.imgGuideFinishConsultation);
        guideFinishImage.setOnClickListener(this);
    }

    private void refreshExtra() {

    }

    /**
     * Shows the handling row for three states and hides it otherwise. REJECTED shows the reason
     * collapsed to four lines, UNANSWERD_AND_EXPIRED shows when it lapsed, and UNANSWERED shows an
     * expected finish time, but only when the field consultationRecord, not the parameter, has the
     * APPLIED role. detail must not be null.
     */
    private void updateHandlerStatus(Ward consultation, final ConsultationInfo detail) {
        if (consultation != null) {
            logger.debug("Consultation status is {}.", consultation.getStatus());
            // detail.getHandleTime() must be a numeric millisecond string, or parseLong throws. The
            // substring(5) calls drop the first five characters of the formatted text.
            String handledTime = Utils2.formatTimeMinute(Long.parseLong(detail.getHandleTime()));
            if ("REJECTED".equals(consultation.getStatus())) {
                handlerLayout.setVisibility(View.VISIBLE);
                handlerStatus.setText("已退回");
                handlerTime.setTextColor(0xFF939393);
                handlerTime.setText(handledTime.substring(5));
                rejectReasonText.setText(detail.getRejectReason());
                // Line counts exist only after layout, so the reason is measured in a one-shot
                // listener that removes itself. Beyond four lines the full reason is cut three
                // characters before the end of line four and given an ellipsis; if line four ends
                // at index 80, the first 77 characters are kept.
                rejectReasonText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rejectReasonText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Layout layout = rejectReasonText.getLayout();
                        if (rejectReasonText.getLineCount() <= 4) {
                            reasonArrowLayout.setVisibility(View.GONE);
                        } else {
                            int lineEnd = layout.getLineEnd(3); // Returns the index of the character after the last character on a line.
                            String str = detail.getRejectReason().subSequence(0, lineEnd - 3) + "...";
                            rejectReasonText.setText(str);
                            reasonArrowLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else if ("UNANSWERD_AND_EXPIRED".equals(consultation.getStatus())) {
                handlerLayout.setVisibility(View.VISIBLE);
                handlerStatus.setText("超时未处理");
                handlerTime.setTextColor(0xFF939393);
                handlerTime.setText(handledTime.substring(5));
                rejectReasonLayout.setVisibility(View.GONE);
                reasonArrowLayout.setVisibility(View.GONE);
            } else if ("UNANSWERED".equals(consultation.getStatus()) && "APPLIED".equals(consultationRecord.getRole())) {
                handlerLayout.setVisibility(View.VISIBLE);
                handlerStatus.setText("待答复");
                handlerTime.setTextColor(0xFF535353);
                handlerTime.setText("预计" + Utils2.formatChineseDate(Long.parseLong(detail.getHandleTime())).substring(5) + "前完成");
                rejectReasonLayout.setVisibility(View.GONE);
                reasonArrowLayout.setVisibility(View.GONE);
            } else {
                handlerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks for the first TRANSFER_HOSPITAL event in the record's events JSON. Because the loop
     * breaks there, answerType holds that event's answer when a transfer exists. A parse error is
     * logged and leaves the views unchanged.
     */
    private void updateTransferView() {
        boolean hasTransfer = false;
        try {
            JSONArray eventArray = new JSONArray(consultationRecord.getEventsJson());
            String answerType = "";
            for (int i = 0; i < eventArray.length(); i++) {
                JSONObject eventObject = eventArray.getJSONObject(i);
                if (eventObject != null) {
                    String eventType = eventObject.optString("eventType");
                    answerType = eventObject.optString("answerType");
                    if ("TRANSFER_HOSPITAL".equals(eventType)) {
                        hasTransfer = true;
                        break;
                    }
                }
            }
            if (hasTransfer) {
                transferLayout.setVisibility(View.VISIBLE);
                // AGREE_TRANSFER shows a plain note with no click action. Any other non-empty
                // answer, or no reply button, hides the note. Only an empty answer while the reply
                // button is shown turns it into a reply link.
                if ("AGREE_TRANSFER".equals(answerType)) {
                    agreeTransferText.setText("同意与患者沟通转诊");
                    agreeTransferText.setVisibility(View.VISIBLE);
                    agreeTransferText.setOnClickListener(null);
                } else if (answerType != null && answerType.length() > 0 || !hasReplyButton) {
                    agreeTransferText.setVisibility(View.GONE);
                } else {
                    if (hasReplyButton) {
                        agreeTransferText.setText("点击答复");
                        agreeTransferText.setVisibility(View.VISIBLE);
                        // The link sets adoptType to TRANSFERS before opening the dialog, so case
                        // 85 sends the answer as a transfer reply.
                        agreeTransferText.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            protected void onNoDoubleClick(View v) {
                                adoptType = "TRANSFERS";
                                Intent intent = new Intent(ConsultationInfoActivity.this, AdoptTransferDialogActivity.class);
                                startActivityForResult(intent, 85);
                            }
                        });
                    }
                }
            } else {
                transferLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Shows the adopted stamp when any event has an AGREE_ADVICE answer. A malformed events string
     * is logged and counts as not adopted.
     */
    private void updateAdoptedView() {
        boolean hasAdopted = false;
        try {
            JSONArray eventArray = new JSONArray(consultationRecord.getEventsJson());
            for (int i = 0; i < eventArray.length(); i++) {
                JSONObject eventObject = eventArray.getJSONObject(i);
                if (eventObject != null) {
                    String eventType = eventObject.optString("eventType");
                    String answerType = eventObject.optString("answerType");
                    if ("AGREE_ADVICE".equals(answerType)) {
                        hasAdopted = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        if (hasAdopted) {
            adoptedImage.setVisibility(View.VISIBLE);
        } else {
            adoptedImage.setVisibility(View.GONE);
        }
    }

    /**
     * isNokNow ends true when the events array is empty or no event has an AGREE_ADVICE or
     * DISAGREE_ADVICE answer, and false at the first such event. A parse failure leaves it false.
     * For example, answers ["", "AGREE_ADVICE"] give false and [""] gives true.
     */
    private void updateReplyState() {
        boolean isNokNow = false;
        try {
            JSONArray eventArray = new JSONArray(consultationRecord.getEventsJson());
            if (eventArray.length() == 0) {
                isNokNow = true;
            } else {
                for (int i = 0; i < eventArray.length(); i++) {
                    JSONObject eventObject = eventArray.getJSONObject(i);
                    if (eventObject != null) {
                        String eventType = eventObject.optString("eventType");
                        String answerType = eventObject.optString("answerType");
                        if ("AGREE_ADVICE".equals(answerType) || "DISAGREE_ADVICE".equals(answerType)) {
                            isNokNow = false;
                            break;
                        } else {
                            isNokNow = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        // The reply button and more menu appear only for ANSWERED records still waiting for
        // adoption. The finish guide shows until hideFinishGuide stores
        // FIRST_GUIDE_FINISH_CONSULTATION as false.
        if ("ANSWERED".equals(consultationRecord.getStatus()) && isNokNow) {
            hasReplyButton = true;
            moreButton.setVisibility(View.VISIBLE);
            if (SessionManager.getSharedPrefs(this).getBoolean("FIRST_GUIDE_FINISH_CONSULTATION", true)) {
                guideFinishLayout.setVisibility(View.VISIBLE);
                guideFinishImage.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
                finishGuideShown = true;
            } else {
                guideFinishLayout.setVisibility(View.GONE);
                guideFinishImage.setVisibility(View.GONE);
                finishGuideShown = false;
            }
        } else {
            hasReplyButton = false;
            moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Loads headImageUrl with Glide and full disk caching. The listener returns false, so Glide
     * still handles the result itself, and a failure posts what 0 for a retry. A null or empty URL
     * shows the default head drawable.
     */
    private void loadHeadImage() {
        try {
            if (headImageUrl != null && headImageUrl.length() != 0) {
                Glide.with(this).load(headImageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        logger.debug("Glide load success.");
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        logger.error("Glide load error.", e);
                        dispatchHandler.sendEmptyMessage(0);
                        return false;
                    }
                }).into(headImage);
            } else {
                headImage.setImageResource(R.drawable.head);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    /**
     * Same scheme as loadHeadImage, for the advice doctor's icon, retrying with what 1.
     */
    private void loadAdviceIcon() {
        try {
            if (adviceDoctorIcon != null && adviceDoctorIcon.length() != 0) {
                Glide.with(this).load(adviceDoctorIcon).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        logger.debug("Glide load success.");
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        logger.error("Glide load error.", e);
                        dispatchHandler.sendEmptyMessage(1);
                        return false;
                    }
                }).into(adviceIcon);
            } else {
                adviceIcon.setImageResource(R.drawable.head);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    /**
     * Rebuilds the page from local storage in this order: record and draft, read flags and push
     * notices, header, buttons by role, patient data, then the sections that need the detail row.
     * Nothing happens when the record is missing, and the detail sections are skipped when the
     * detail row is missing. A parse failure throws out of the method and leaves the later
     * sections unchanged.
     */
    public void refreshData() {
        logger.debug("Refresh data.");
        List<Ward> consultations = (SessionManager.getDataManager()).getConsultationDao().queryById(consultationId);
        if (consultations.size() > 0) {
            consultationRecord = consultations.get(0);
            conversationId = consultationRecord.getConversationId();
            long dbTime = consultationRecord.getDraftUpdateTime();
            String sharedTime = SessionManager.getSharedPrefs(this).getString(consultationId + "_time", "0");
            // The local stamp must be a numeric string, or parseLong throws.
            long editTime = Long.parseLong(sharedTime);
            String draftTextData = SessionManager.getSharedPrefs(this).getString(consultationId, "");
            // The draft box appears only for UNANSWERED records with a draft on either side;
            // getDraft() must not be null.
            if ((draftTextData.length() > 0 || consultationRecord.getDraft().length() > 0) && "UNANSWERED"
                    .equals(consultationRecord.getStatus())) {
                draftLayout.setVisibility(View.VISIBLE);
                // Whichever draft is newer wins: the server draft (getDraft, stamped with
                // getDraftUpdateTime) or the local draft (prefs keyed by the id, stamped under id +
                // "_time"). The local stamp defaults to "0", so a server draft wins when nothing
                // was edited locally. If the local draft wins but is empty, the box is hidden.
                if (dbTime > editTime) {
                    draftFromText.setText("更新于" + Utils2.formatTimeMinute(dbTime).substring(2) + "，来自web端");
                    draftTextData = consultationRecord.getDraft();
                } else {
                    draftFromText.setText("更新于" + Utils2.formatTimeMinute(editTime).substring(2) + "，来自本地");
                    if (draftTextData.length() == 0) draftLayout.setVisibility(View.GONE);
                }
                draftText.setText(draftTextData);
            } else {
                draftLayout.setVisibility(View.GONE);
            }

            // Opening the page marks the record read and saves it.
            consultationRecord.setRead(true);
            consultationRecord.setReadState(1);
            (SessionManager.getDataManager()).getConsultationDao().update(consultationRecord);
            // This consultation's notices are marked processed except UNPROCESSED_CONSULTATION and
            // IM_NEW_MESSAGE. The first kind is cleared below, and only once the consultation is
            // expired, finished or answered.
            List<PushNotify> pushNotifies = (SessionManager.getDataManager()).getPushNotifyDao().queryByConsultationId(consultationId);
            if (pushNotifies.size() > 0) {
                for (PushNotify pushNotify : pushNotifies) {
                    if (!"UNPROCESSED_CONSULTATION".equals(pushNotify.type)
                            && !"IM_NEW_MESSAGE".equals(pushNotify.type)) {
                        pushNotify.state = 1;
                        (SessionManager.getDataManager()).getPushNotifyDao().update(pushNotify);
                    }
                }
            }
            if ("UNANSWERD_AND_EXPIRED".equals(consultationRecord.getStatus()) ||
                    "FINISHED".equals(consultationRecord.getStatus())
                    || "ANSWERED".equals(consultationRecord.getStatus())) {
                pushNotifies = (SessionManager.getDataManager()).getPushNotifyDao().queryByConsultationIdAndType(consultationId, "UNPROCESSED_CONSULTATION");
                for (PushNotify pushNotify : pushNotifies) {
                    pushNotify.state = 1;
                    (SessionManager.getDataManager()).getPushNotifyDao().update(pushNotify);
                }
            }

            // getCreationTime() must hold epoch milliseconds as a numeric string. Otherwise parseLong
            // throws and the rest of the refresh is skipped.
            requestTimeText.setText(Utils2.formatTimeMinute(Long.parseLong(consultationRecord.getCreationTime())));

            if (showFullText) {
                purposeText.setText(consultationRecord.getPurpose());
            }
            String hospitalName = "";
            // Which side's doctor is shown depends on the record's role. INVITED shows the
            // applied doctor; everything else shows the invited doctor.
            if ("INVITED".equals(consultationRecord.getRole())) {
                doctorName.setText(consultationRecord.getAppliedDoctorName());
                doctorTitle.setText(consultationRecord.getAppliedDoctorTitle());
                headImageUrl = consultationRecord.getAppliedDoctorIcon();
                // Department names from the doctor's JSON array are joined with 、 and the trailing
                // separator is cut. For example, [{"name":"A"},{"name":"B"}] gives "A、B", shown as
                // "A、B" plus two spaces and the hospital name. A malformed array gives an empty
                // department part.
                if (consultationRecord.getAppliedDoctorDepts().length() > 0) {
                    try {
                        JSONArray departmentArray = new JSONArray(consultationRecord.getAppliedDoctorDepts());
                        hospitalName = "";
                        if (departmentArray.length() > 0) {
                            for (int i = 0; i < departmentArray.length(); i++) {
                                JSONObject departmentObject = departmentArray.optJSONObject(i);
                                if (departmentObject != null) {
                                    String className = departmentObject.optString("name");
                                    hospitalName += className + "、";
                                }
                            }
                        }
                        // Drop the trailing separator
                        if (hospitalName.length() > 0) {
                            hospitalName = hospitalName.substring(0, hospitalName.length() - 1);
                        }
                    } catch (JSONException e) {

                    }
                }
                hospitalText.setText(hospitalName + "  " + consultationRecord.getAppliedHospitalName());
            } else {
                doctorName.setText(consultationRecord.getInvitedDoctorName());
                doctorTitle.setText(consultationRecord.getInvitedDoctorTitle());
                headImageUrl = consultationRecord.getInvitedDoctorIcon();
                if (consultationRecord.getInvitedDoctorDepts().length() > 0) {
                    try {
                        JSONArray departmentArray = new JSONArray(consultationRecord.getInvitedDoctorDepts());
                        hospitalName = "";
                        if (departmentArray.length() > 0) {
                            for (int i = 0; i < departmentArray.length(); i++) {
                                JSONObject departmentObject = departmentArray.optJSONObject(i);
                                if (departmentObject != null) {
                                    String className = departmentObject.optString("name");
                                    hospitalName += className + "、";
                                }
                            }
                        }
                        if (hospitalName.length() > 0) {
                            hospitalName = hospitalName.substring(0, hospitalName.length() - 1);
                        }
                    } catch (JSONException e) {
                    }
                }
                hospitalText.setText(hospitalName + "  " + consultationRecord.getInvitedHospitalName());
            }

            // headImageUrl was just set from the side chosen by role, so the load follows it.
            loadHeadImage();
            // isUnprocessed() selects the first-advice button. Otherwise the button is for a
            // supplementary advice, and isCanAddAdditionAdvice() decides whether it shows, which also
            // switches between the large and small chat and phone labels.
            if (consultationRecord.isUnprocessed()) {
                adviceLayout.setVisibility(View.GONE);
                fillAdviceButton.setText("填写协诊意见");
                fillAdviceButton.setVisibility(View.VISIBLE);
            } else {
                fillAdviceButton.setText("提交补充意见");
                if (consultationRecord.isCanAddAdditionAdvice()) {
                    fillAdviceButton.setVisibility(View.VISIBLE);
                    chatText.setVisibility(View.GONE);
                    phoneText.setVisibility(View.GONE);
                    smallChatText.setVisibility(View.VISIBLE);
                    smallPhoneText.setVisibility(View.VISIBLE);
                } else {
                    fillAdviceButton.setVisibility(View.GONE);
                    chatText.setVisibility(View.VISIBLE);
                    phoneText.setVisibility(View.VISIBLE);
                    smallChatText.setVisibility(View.GONE);
                    smallPhoneText.setVisibility(View.GONE);
                }
            }

            // The phone and doctor chat rows are shown by default and hidden below for APPLIED
            // records.
            patientPhone = consultationRecord.getPatientPhone();
            doctorChatLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);

            // Records with the APPLIED role hide the advice button and the doctor chat and
            // phone rows, and use the chat bar instead.
            if ("APPLIED".equals(consultationRecord.getRole())) {
                fillAdviceButton.setVisibility(View.GONE);
                chatLayout.setVisibility(View.VISIBLE);
                doctorChatLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
                chatText.setVisibility(View.GONE);
                phoneText.setVisibility(View.GONE);
                smallChatText.setVisibility(View.GONE);
                smallPhoneText.setVisibility(View.GONE);
                requestNameTips.setText("邀请\n 医生:");
                // Each view is removed and reinserted at index 0, so the last one moved ends on
                // top. The final order is handler, advice, transfer, patient, then the remaining
                // views.
                scrollLayout.removeView(patientLayout);
                scrollLayout.addView(patientLayout, 0);
                scrollLayout.removeView(transferLayout);
                scrollLayout.addView(transferLayout, 0);
                scrollLayout.removeView(adviceLayout);
                scrollLayout.addView(adviceLayout, 0);
                scrollLayout.removeView(handlerLayout);
                scrollLayout.addView(handlerLayout, 0);

                // updateReplyState runs only for APPLIED records, so hasReplyButton keeps its
                // initial false for other roles.
                updateReplyState();
                canCallPatient = consultationRecord.isCanCallPatient();
                // The patient can be called only when isCanCallPatient() is true and the consultation is
                // neither expired nor finished.
                if (canCallPatient && !"UNANSWERD_AND_EXPIRED".equals(consultationRecord.getStatus())
                        && !"FINISHED".equals(consultationRecord.getStatus())) {
                    patientPhoneEnabled = true;
                    phoneLayout.setEnabled(true);
                } else {
                    patientPhoneEnabled = false;
                    phoneLayout.setEnabled(false);
                }
            } else {
                hasDoctorPhone = consultationRecord.isCanCallDoctor();
                if (hasDoctorPhone && !"UNANSWERD_AND_EXPIRED".equals(consultationRecord.getStatus())
                        && !"FINISHED".equals(consultationRecord.getStatus())) {
                    doctorPhoneEnabled = true;
                    phoneLayout.setEnabled(true);
                } else {
                    doctorPhoneEnabled = false;
                    phoneLayout.setEnabled(false);
                }
            }

            // Purpose text longer than five lines is cut three characters before the end of line
            // five, given an ellipsis, and the arrow is shown; shorter text hides the arrow. The
            // arrow drawable points down when collapsed and up when full.
            if (showFullText) {
                purposeText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(16)
                    @Override
                    public void onGlobalLayout() {
                        purposeText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Layout layout = purposeText.getLayout();
                        if (purposeText.getLineCount() <= 5) {
                            purposeArrowLayout.setVisibility(View.GONE);
                            getPurposeArrow().setImageResource(R.drawable.double_up_arrow);
                        } else {
                            int lineEnd = layout.getLineEnd(4); // Returns the index of the character after the last character on a line.
                            String str = consultationRecord.getPurpose().subSequence(0, lineEnd - 3) + "...";
                            purposeText.setText(str);
                            purposeArrowLayout.setVisibility(View.VISIBLE);
                            getPurposeArrow().setImageResource(R.drawable.double_down_arrow);
                        }
                    }
                });
            }

            // This recomputes doctorPhoneEnabled from isCanCallDoctor() alone, for both APPLIED and other
            // records. It replaces the value set above, which also checked for expired and
            // finished status. phoneLayout keeps the enabled state chosen above.
            hasDoctorPhone = consultationRecord.isCanCallDoctor();
            if (hasDoctorPhone) {
                doctorPhoneEnabled = true;
            } else {
                doctorPhoneEnabled = false;
            }

            // Sex and bed number treat an empty value or the literal text null as absent.
            // getPatientSex() must not return null, while age and bed number are null-checked.
            patientNameView.setText(consultationRecord.getPatientName());
            patientName = consultationRecord.getPatientName();
            String sex = consultationRecord.getPatientSex();
            if (sex.length() > 0 && !sex.equals("null")) patientSex.setText(sex);
            else patientSex.setText("");
            String ageStr = consultationRecord.getPatientAge();
            if (ageStr != null && ageStr.length() > 0) patientAge.setText(ageStr);
            else patientAge.setText("");
            if (consultationRecord.getPatientBedNo() != null && consultationRecord.getPatientBedNo().length() > 0
                    && !"null".equals(consultationRecord.getPatientBedNo())) {
                patientBedNo.setText(consultationRecord.getPatientBedNo() + "号床");
            } else {
                patientBedNo.setText("");
            }

            List<ConsultationInfo> details = (SessionManager.getDataManager()).getConsultationInfoDao().queryByConsultationId(consultationId);
            if (details.size() > 0) {
                consultationDetail = details.get(0);

                // Pictures are looked up by the detail's id as a string. The same value
                // is used as detailId and as the words id.
                List pictures = SessionManager.getDataManager().getPictureDao()
                        .queryByInfoId(String.valueOf(consultationDetail.getId()));
                // The media label shows the picture count in parentheses, e.g. (3). hasPictures
                // feeds updateStatusIcons below.
                picturesText.setText("图像影音(" + pictures.size() + ")");
                if (pictures.size() == 0) {
                    hasPictures = false;
                } else {
                    hasPictures = true;
                }

                // Red dots mark new EMR, DICOM and media content, from the record's flags.
                if (consultationRecord.isHasNewEmr()) {
                    emrPoint.setVisibility(View.VISIBLE);
                } else {
                    emrPoint.setVisibility(View.GONE);
                }

                if (consultationRecord.isHasNewDicom()) {
                    dicomPoint.setVisibility(View.VISIBLE);
                } else {
                    dicomPoint.setVisibility(View.GONE);
                }

                if (consultationRecord.isHasNewMedias()) {
                    mediasPoint.setVisibility(View.VISIBLE);
                } else {
                    mediasPoint.setVisibility(View.GONE);
                }

                // Disease text follows the same five-line collapse as the purpose; empty patient
                // info hides the whole section.
                if (showFullText) {
                    if (consultationDetail.getPatientInfo().length() > 0) {
                        diseaseLayout.setVisibility(View.VISIBLE);
                        diseaseText.setText(consultationDetail.getPatientInfo());
                        diseaseText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @TargetApi(16)
                            @Override
                            public void onGlobalLayout() {
                                diseaseText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                Layout layout = diseaseText.getLayout();
                                if (diseaseText.getLineCount() <= 5) {
                                    patientArrowLayout.setVisibility(View.GONE);
                                    getPatientArrow().setImageResource(R.drawable.double_up_arrow);
                                } else {
                                    int lineEnd = layout.getLineEnd(4); // Returns the index of the character after the last character on a line.
                                    String str = consultationDetail.getPatientInfo().subSequence(0, lineEnd - 3) + "...";
                                    diseaseText.setText(str);
                                    patientArrowLayout.setVisibility(View.VISIBLE);
                                    getPatientArrow().setImageResource(R.drawable.double_down_arrow);
                                }
                            }
                        });
                    } else {
                        diseaseLayout.setVisibility(View.GONE);
                    }
                }

                // The answer section, transfer note, voice clips, icon and follow-up words are
                // filled only for ANSWERED or FINISHED records. Above, the section is hidden only
                // for unprocessed records.
                if ("ANSWERED".equals(consultationRecord.getStatus())
                        || "FINISHED".equals(consultationRecord.getStatus())) {
                    adviceLayout.setVisibility(View.VISIBLE);
                    hospitalName = "";
                    if (consultationDetail.getAdviceDoctorDepts().length() > 0) {
                        try {
                            JSONArray departmentArray = new JSONArray(consultationDetail.getAdviceDoctorDepts());
                            hospitalName = "";
                            if (departmentArray.length() > 0) {
                                for (int i = 0; i < departmentArray.length(); i++) {
                                    JSONObject departmentObject = departmentArray.optJSONObject(i);
                                    if (departmentObject != null) {
                                        String className = departmentObject.optString("name");
                                        hospitalName += className + "、";
                                    }
                                }
                            }
                            if (hospitalName.length() > 0) {
                                hospitalName = hospitalName.substring(0, hospitalName.length() - 1);
                            }
                        } catch (JSONException e) {

                        }
                    }
                    // updateTransferView reads hasReplyButton, which updateReplyState set earlier
                    // in this refresh for APPLIED records.
                    updateTransferView();
                    handleDoctorName.setText(consultationDetail.getAdviceDoctorName());
                    handleDoctorTitle.setText(consultationDetail.getAdviceDoctorTitle());
                    handleHospital.setText(hospitalName + "  " + consultationDetail.getAdviceHospitalName());
                    // getAdviceTime() must be a numeric millisecond string. The first five characters
                    // of the formatted time are dropped.
                    handleTime.setText(Utils2.formatTimeMinute(Long.parseLong(consultationDetail
                            .getAdviceTime())).substring(5));
                    if (showFullText) {
                        adviceText.setText(consultationDetail.getAdviceContent());
                        // Advice beyond three lines is cut three characters before the end of line
                        // three; if line three ends at index 60, the first 57 characters plus an
                        // ellipsis remain.
                        adviceText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                adviceText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                Layout layout = adviceText.getLayout();
                                if (adviceText.getLineCount() <= 3) {
                                    adviceArrowLayout.setVisibility(View.GONE);
                                    getAdviceArrow().setImageResource(R.drawable.double_up_arrow);
                                } else {
                                    int lineEnd = layout.getLineEnd(2); // Returns the index of the character after the last character on a line.
                                    String str = consultationDetail.getAdviceContent().subSequence(0, lineEnd - 3) + "...";
                                    adviceText.setText(str);
                                    adviceArrowLayout.setVisibility(View.VISIBLE);
                                    getAdviceArrow().setImageResource(R.drawable.double_down_arrow);
                                }
                            }
                        });
                    }

                    // The adapter is emptied first so repeated refreshes do not duplicate clips.
                    // hasAdviceVoice is set to true here and never back to false.
                    adviceAdapter.clear();
                    if (consultationDetail.getAttachments().size() == 0) {
                        adviceVoicesLayout.setVisibility(View.GONE);
                    } else {
                        hasAdviceVoice = true;
                        adviceVoicesLayout.setVisibility(View.VISIBLE);
                    }
                    for (ConsultationAttachment attachment : consultationDetail.getAttachments()) {
                        adviceAdapter.addItem(attachment);
                    }
                    adviceAdapter.notifyDataSetChanged();
                    adviceDoctorIcon = consultationDetail.getAdviceDoctorIcon();
                    loadAdviceIcon();

                    if (showFullText) {
                        showWords(String.valueOf(consultationDetail.getId()));
                    }
                }

                // Handling status, thumbnails, icons and the adopted stamp need the detail row, so
                // they update only when it exists.
                updateHandlerStatus(consultationRecord, consultationDetail);

                detailId = String.valueOf(consultationDetail.getId());
                presenter.loadThumbnails(detailId);

                // Must follow the picture count above, since it reads hasPictures.
                updateStatusIcons(consultationRecord);
                refreshExtra();
                updateAdoptedView();
            }
        }
    }

    /**
     * Colored icons mean the content exists and gray ones mean none. The media icon is colored
     * when media may still be added or pictures exist. For that flag it reads consultationRecord,
     * not the parameter.
     */
    private void updateStatusIcons(Ward consultation) {
        hasDiseaseCase = consultation.isHasEmr();
        if (hasDiseaseCase) {
            emrImage.setImageResource(R.drawable.disease_case);
        } else {
            emrImage.setImageResource(R.drawable.disease_case_gray);
        }

        hasDicom = consultation.isHasDicom();
        if (hasDicom) {
            dicomImage.setImageResource(R.drawable.dicom);
        } else {
            dicomImage.setImageResource(R.drawable.dicom_gray);
        }

        if (consultationRecord.isCanAddMedias() || hasPictures) {
            mediasImage.setImageResource(R.drawable.picture);
        } else {
            mediasImage.setImageResource(R.drawable.picture_gray);
        }
    }

    public ConsultationInfo getConsultationDetail() {
        return consultationDetail;
    }

    public LinearLayout getConfirmConsultationLayout() {
        return confirmConsultationLayout;
    }

    public LinearLayout getConfirmLayout() {
        return confirmLayout;
    }

    public boolean isFinishGuideShown() {
        return finishGuideShown;
    }

    /**
     * Read by refreshData to decide whether the text sections are rewritten.
     */
    public void setShowFullText(boolean showFullText) {
        this.showFullText = showFullText;
    }

    public void setHasDiseaseCase(boolean hasDiseaseCase) {
        this.hasDiseaseCase = hasDiseaseCase;
    }

    public void setServiceEnabled(boolean serviceEnabled) {
        this.serviceEnabled = serviceEnabled;
    }

    public void setAdoptType(String adoptType) {
        this.adoptType = adoptType;
    }

    public void setHasDicom(boolean hasDicom) {
        this.hasDicom = hasDicom;
    }

    public void setCanCallPatient(boolean canCallPatient) {
        this.canCallPatient = canCallPatient;
    }

    public void setHasDoctorPhone(boolean hasDoctorPhone) {
        this.hasDoctorPhone = hasDoctorPhone;
    }

    /**
     * Stores the guide flag as false, so updateReplyState does not show the finish guide again,
     * then hides it at once.
     */
    public void hideFinishGuide() {
        SessionManager.getSharedPrefs(this).edit().putBoolean("FIRST_GUIDE_FINISH_CONSULTATION", false).apply();
        guideFinishLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.GONE);
        guideFinishImage.setVisibility(View.GONE);
        finishGuideShown = false;
    }

    /**
     * Builds one row for each follow-up word record of the detail id. Old rows are removed only
     * when there are new ones, so an empty result keeps the previous rows. Each row collapses its
     * text to three lines and gets its own adapter for its clips, sharing this activity's player
     * and animation state.
     */
    private void showWords(String id) {
        logger.debug("Set words.");
        List<ConsultationRecord> records = (SessionManager.getDataManager()).getWordsDao().findByConsultationInfoId(id);
        if (records.size() > 0) {
            wordsLayout.removeAllViews();
            for (int i = 0; i < records.size(); i++) {
                final ConsultationRecord record = records.get(i);
                View view = getLayoutInflater().inflate(R.layout.ml_consultation_words, null);
                TextView timeText = (TextView) view.findViewById(R.id.txtWordsTime);
                // The record's creation time must be a numeric millisecond string.
                timeText.setText(Utils2.formatTimeMinute(Long.parseLong(record.getCreationTime())).substring(5));

                final TextView contentText = (TextView) view.findViewById(R.id.txtWords);
                contentText.setText(record.getAdvice());
                final LinearLayout arrowLayout = (LinearLayout) view.findViewById(R.id.llWordsArrow);
                final ImageView wordsArrow = (ImageView) view.findViewById(R.id.imgWordsArrow);
                final LinearLayout adviceVoicesLayout = (LinearLayout) view.findViewById(R.id.llSubAdviceVoices);
                final ListView itemList = (ListView) view.findViewById(R.id.lstSubItem);
                contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Layout layout = contentText.getLayout();
                        if (contentText.getLineCount() <= 3) {
                            arrowLayout.setVisibility(View.GONE);
                            wordsArrow.setImageResource(R.drawable.double_up_arrow);
                        } else {
                            int lineEnd = layout.getLineEnd(2); // Returns the index of the character after the last character on a line.
                            String str = record.getAdvice().subSequence(0, lineEnd - 3) + "...";
                            contentText.setText(str);
                            arrowLayout.setVisibility(View.VISIBLE);
                            wordsArrow.setImageResource(R.drawable.double_down_arrow);
                        }
                    }
                });
                // More than three lines means the row is expanded, so it is cut back to three
                // lines with an ellipsis. Otherwise the full advice is restored with no line
                // limit. Repeated taps on long text alternate between full and collapsed.
                arrowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contentText.getLineCount() > 3) {
                            int lineEnd = contentText.getLayout().getLineEnd(2); // Returns the index of the character after the last character on a line.
                            String str = record.getAdvice().subSequence(0, lineEnd - 3) + "...";
                            contentText.setText(str);
                            wordsArrow.setImageResource(R.drawable.double_down_arrow);
                        } else {
                            contentText.setText(record.getAdvice());
                            contentText.setMaxLines(Integer.MAX_VALUE);
                            wordsArrow.setImageResource(R.drawable.double_up_arrow);
                        }
                        contentText.invalidate();
                    }
                });

                // Rows without clips hide their voice list.
                if (record.getAttachments().size() > 0) {
                    hasAdviceVoice = true;
                    ContentListAdapter adapter = new ContentListAdapter();
                    itemList.setAdapter(adapter);
                    for (final ConsultationAttachment attachment : record.getAttachments()) {
                        adapter.addItem(attachment);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    adviceVoicesLayout.setVisibility(View.GONE);
                }

                wordsLayout.addView(view);
            }
        }
    }

    /**
     * Drops view references, empties the container layouts and sets the presenter to null, so the
     * views and presenter must not be used after this. It then sends a back-navigation event with
     * the entry time, the return time and the time spent on the page.
     */
    @Override
    protected void releaseResources() {
        logger.debug("Clear UI.");
        doctorName = null;
        doctorTitle = null;
        requestTimeText = null;
        headImage = null;
        purposeText = null;
        hospitalText = null;
        if (purposeArrowLayout != null) {
            purposeArrowLayout.removeAllViews();
            purposeArrowLayout = null;
        }
        purposeArrow = null;
        if (doctorChatLayout != null) {
            doctorChatLayout.removeAllViews();
            doctorChatLayout = null;
        }
        moreButton = null;
        if (confirmConsultationLayout != null) {
            confirmConsultationLayout.removeAllViews();
            confirmConsultationLayout = null;
        }
        if (confirmLayout != null) {
            confirmLayout.removeAllViews();
            confirmLayout = null;
        }
        bigChatPoint = null;
        patientNameView = null;
        patientSex = null;
        patientAge = null;
        diseaseText = null;
        if (diseaseLayout != null) {
            diseaseLayout.removeAllViews();
            diseaseLayout = null;
        }
        if (patientArrowLayout != null) {
            patientArrowLayout.removeAllViews();
            patientArrowLayout = null;
        }
        patientArrow = null;
        if (mediasLayout != null) {
            mediasLayout.removeAllViews();
            mediasLayout = null;
        }
        mediasImage = null;
        if (emrLayout != null) {
            emrLayout.removeAllViews();
            emrLayout = null;
        }
        emrImage = null;
        if (dicomLayout != null) {
            dicomLayout.removeAllViews();
            dicomLayout = null;
        }
        dicomImage = null;
        picturesText = null;
        if (phoneLayout != null) {
            phoneLayout.removeAllViews();
            phoneLayout = null;
        }
        phoneImage = null;
        if (adviceLayout != null) {
            adviceLayout.removeAllViews();
            adviceLayout = null;
        }
        if (draftLayout != null) {
            draftLayout.removeAllViews();
            draftLayout = null;
        }
        handleDoctorName = null;
        handleDoctorTitle = null;
        handleHospital = null;
        handleTime = null;
        adviceText = null;
        if (adviceArrowLayout != null) {
            adviceArrowLayout.removeAllViews();
            adviceArrowLayout = null;
        }
        adviceArrow = null;
        fillAdviceButton = null;
        adviceIcon = null;
        if (wordsLayout != null) {
            wordsLayout.removeAllViews();
            wordsLayout = null;
        }
        if (handlerLayout != null) {
            handlerLayout.removeAllViews();
            handlerLayout = null;
        }
        handlerStatus = null;
        handlerTime = null;
        if (rejectReasonLayout != null) {
            rejectReasonLayout.removeAllViews();
            rejectReasonLayout = null;
        }
        rejectReasonText = null;
        if (reasonArrowLayout != null) {
            reasonArrowLayout.removeAllViews();
            reasonArrowLayout = null;
        }
        reasonArrow = null;
        presenter = null;

        returnTime = System.currentTimeMillis();
        JSONObject object = new JSONObject();
        try {
            object.put("进入时间", Utils2.formatDateTime(enterTime));
            object.put("返回时间", Utils2.formatDateTime(returnTime));
            // Duration is returnTime minus enterTime in milliseconds; entering at 1000 and
            // returning at 61000 passes 60000 to formatDuration.
            object.put("处理时长", Utils2.formatDuration(returnTime - enterTime));
            EventTracker.getInstance().trackEventWithParams(App.getInstance(), "协诊详情-返回", object);
        } catch (JSONException e) {
        }
    }


    /**
     * Reuses the single MediaPlayer: any current playback is stopped and the player reset before
     * the new source, and prepare runs on the calling thread. Completion or any error posts to
     * stopAnimationHandler, which releases the player and resets the row. An empty path returns
     * before voicePlaying is set. Callers hold playerLock through playVoice.
     */
    private void playMusic(String path) {
        logger.debug("Play music.Path is {}.", path);
        if (path == null || path.length() == 0) return;
        voicePlaying = true;
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    logger.debug("Play completion.");
                    stopAnimationHandler.sendEmptyMessage(0);
                }
            });
        } catch (Exception e) {
            logger.error("Exception", e);
            stopAnimationHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Plays only if no newer tap has come in. Tap A gets request 1 and starts a download, then tap
     * B gets 2; when A's download finishes, 1 no longer equals voiceRequest and A is skipped. The
     * lock is held through prepare, so stopMusic waits for it.
     */
    private void playVoice(int request, String path) {
        synchronized (playerLock) {
            if (request == voiceRequest) {
                playMusic(path);
            }
        }
    }

    /**
     * Under playerLock the row animation is reset only if the player was playing, but the player
     * is released and set to null in every case, so the next play creates a new one. Exceptions
     * are logged.
     */
    private void stopMusic() {
        logger.debug("Stop music.");
        try {
            synchronized (playerLock) {
                voicePlaying = false;
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (playingVoiceImage != null) {
                        ((AnimationDrawable) playingVoiceImage
                                .getBackground()).stop();
                        playingVoiceImage.setBackground(ContextCompat
                                .getDrawable(getApplicationContext(), R.anim.voice_round));
                        playingVoiceImage.setTag("");
                    }
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = null;
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    public String getConsultationId() {
        return consultationId;
    }

    public TextView getPurposeText() {
        return purposeText;
    }

    public TextView getDiseaseText() {
        return diseaseText;
    }

    public TextView getAdviceText() {
        return adviceText;
    }

    public ImageView getAdviceArrow() {
        return adviceArrow;
    }

    public ImageView getPatientArrow() {
        return patientArrow;
    }

    public ImageView getPurposeArrow() {
        return purposeArrow;
    }

    public boolean isDoctorPhoneEnabled() {
        return doctorPhoneEnabled;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public String getPatientName() {
        return patientName;
    }

    public Button getFillAdviceButton() {
        return this.fillAdviceButton;
    }

    public TextView getDoctorName() {
        return doctorName;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Ward getConsultationRecord() {
        return consultationRecord;
    }

    public TextView getRejectReasonText() {
        return rejectReasonText;
    }

    public ImageView getReasonArrow() {
        return reasonArrow;
    }

    public String getDetailId() {
        return detailId;
    }

    /**
     * Lists voice attachments, using each item's position as its id. clear and addItem change the
     * list without notifying, so callers call notifyDataSetChanged after filling it.
     */
    private class ContentListAdapter extends BaseAdapter {
        private ArrayList<ConsultationAttachment> items = new ArrayList<ConsultationAttachment>();
        private LayoutInflater inflater;

        public ContentListAdapter() {
            super();
            inflater = getLayoutInflater();
        }

        public void clear() {
            items.clear();
        }

        public void addItem(ConsultationAttachment item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ml_consultation_advice_list_item, null);
                holder = new ViewHolder();
                holder.listenVoiceLayout = (LinearLayout) convertView.findViewById(R.id.llListenVoice);
                holder.voiceLengthLayout = (LinearLayout) convertView.findViewById(R.id.llVoiceLength);
                holder.voiceAnim = (ImageView) convertView.findViewById(R.id.imgAnimVoice);
                holder.timeLengthText = (TextView) convertView.findViewById(R.id.txtTimeLength);
                holder.deleteImage = (ImageView) convertView.findViewById(R.id.imgDel);
                holder.uploadProgress = (ProgressBar) convertView.findViewById(R.id.pbUpload);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ConsultationAttachment attachment = items.get(position);

            // While the hint flag is true, each bound row slides 5 pixels left and back: four 100
            // ms legs, since repeat count 3 adds three runs to the first and REVERSE alternates
            // the direction.
            boolean firstAdviceGuide = SessionManager.getSharedPrefs(ConsultationInfoActivity.this)
                    .getBoolean(firstGuideAdviceKey, true);
            if (firstAdviceGuide) {
                TranslateAnimation animation = new TranslateAnimation(0, -5.0F, 0, 0);
                animation.setInterpolator(new OvershootInterpolator());
                animation.setDuration(100);
                animation.setRepeatCount(3);
                animation.setRepeatMode(Animation.REVERSE);
                holder.voiceLengthLayout.startAnimation(animation);
            }

            // Rows are recycled, so the animation follows the attachment, not the view. A row
            // bound to the playing attachment's URL, found in the tag, becomes the new
            // playingVoiceImage and restarts its animation; any other row is stopped and given the
            // idle drawable. Nothing is changed before the first play.
            if (playingVoiceImage != null) {
                if (attachment.getContent().equals(playingVoiceImage.getTag())) {
                    playingVoiceImage = holder.voiceAnim;
                    playingVoiceImage.setTag(attachment.getContent());
                    ((AnimationDrawable) playingVoiceImage.getBackground()).start();
                } else {
                    ((AnimationDrawable) holder.voiceAnim.getBackground()).stop();
                    holder.voiceAnim.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                            R.anim.voice_round));
                }
            }

            final ViewHolder viewHolder = holder;
            // Created on the main thread while binding, so the worker thread can show the spinner
            // with what 0 and hide it with any other what.
            final Handler progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        viewHolder.uploadProgress.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.uploadProgress.setVisibility(View.GONE);
                    }
                }
            };

            // A tap stops current playback, moves the animation to this row and takes a new
            // request number. A worker thread then plays the local copy if the file exists;
            // otherwise it downloads first and saves the new local path into consultationDetail
            // and its DAO.
            holder.listenVoiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("Play voice.Path is {}.", attachment.getContent());
                    if (voicePlaying) {
                        stopMusic();
                    }

                    if (playingVoiceImage != null) {
                        ((AnimationDrawable) playingVoiceImage.getBackground()).stop();
                        playingVoiceImage.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
                        playingVoiceImage.setTag("");
                    }
                    playingVoiceImage = viewHolder.voiceAnim;
                    playingVoiceImage.setTag(attachment.getContent());
                    ((AnimationDrawable) playingVoiceImage.getBackground()).start();
                    // Taken under playerLock so the increment and the check in playVoice see the
                    // same counter.
                    final int request;
                    synchronized (playerLock) {
                        request = ++voiceRequest;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logger.debug("Local path is {}.", attachment.getLocalPath());
                            // A stored local path whose file no longer exists falls through to a
                            // new download.
                            if (attachment.getLocalPath() != null && attachment.getLocalPath().length() > 0) {
                                File tempFile = new File(attachment.getLocalPath());
                                if (tempFile.exists()) {
                                    playVoice(request, attachment.getLocalPath());
                                } else {
                                    progressHandler.sendEmptyMessage(0);
                                    String voicePath = downloadVoice(attachment.getContent());
                                    // A download result of "2" is treated as a failure. The
                                    // spinner is hidden for every result.
                                    if ("2".equals(voicePath)) {
                                        voicePath = null;
                                    }
                                    progressHandler.sendEmptyMessage(1);
                                    if (voicePath != null && voicePath.length() > 0) {
                                        playVoice(request, voicePath);
                                        // The path is saved whether or not this request still
                                        // plays, so a later tap finds the file locally.
                                        attachment.setLocalPath(voicePath);
                                        consultationDetail.updateLocalPath(attachment);
                                        (SessionManager.getDataManager()).getConsultationInfoDao().update(consultationDetail);
                                    } else {
                                        stopAnimationHandler.sendEmptyMessage(0);
                                    }
                                }
                            } else {
                                // No local path recorded yet: the same download path as for a
                                // missing file.
                                progressHandler.sendEmptyMessage(0);
                                String voicePath = downloadVoice(attachment.getContent());
                                if ("2".equals(voicePath)) {
                                    voicePath = null;
                                }
                                progressHandler.sendEmptyMessage(1);
                                if (voicePath != null && voicePath.length() > 0) {
                                    playVoice(request, voicePath);
                                    attachment.setLocalPath(voicePath);
                                    consultationDetail.updateLocalPath(attachment);
                                    (SessionManager.getDataManager()).getConsultationInfoDao().update(consultationDetail);
                                } else {
                                    stopAnimationHandler.sendEmptyMessage(0);
                                }
                            }
                        }
                    }).start();
                }
            });

            // getType() is shown as the clip length followed by two apostrophes and also sets the
            // bar width: 70 dp up to 5, then 10 dp more per unit up to 10, 5 dp per unit up to 20,
            // and 2 dp per unit beyond. So 7 gives 90 dp, 15 gives 145 dp and 25 gives 180 dp.
            holder.timeLengthText.setText(attachment.getType() + "''");
            ViewGroup.LayoutParams params = holder.voiceLengthLayout.getLayoutParams();
            int length = attachment.getType();
            if (length <= 5) {
                params.width = DensityUtils.dpToPx(ConsultationInfoActivity.this, 70);
            } else if (length > 5 && length <= 10) {
                length = length - 5;
                params.width = DensityUtils.dpToPx(ConsultationInfoActivity.this, 70 + length * 10);
            } else if (length > 10 && length <= 20) {
                length = length - 10;
                params.width = DensityUtils.dpToPx(ConsultationInfoActivity.this, 120 + length * 5);
            } else if (length > 20) {
                length = length - 20;
                params.width = DensityUtils.dpToPx(ConsultationInfoActivity.this, 170 + length * 2);
            }

            holder.voiceLengthLayout.setLayoutParams(params);
            // Delete icons are hidden on every row of this screen.
            holder.deleteImage.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Downloads a voice URL into /ml_home/armCache/, named after the part after the last slash, so
     * ".../a/clip" is saved as "clip". Downloader results 0 and 1 return the path from
     * getArmCachePath, 2 returns the string "2" that callers treat as failure, and any other
     * result or an exception returns null. It runs on the worker thread.
     */
    private String downloadVoice(String voicePath) {
        logger.debug("Download voice.");
        String cachePath = null;
        try {
            String fileName = voicePath.substring(voicePath.lastIndexOf("/") + 1);
            int returnValue = downloader.download(voicePath, "/ml_home/armCache/", fileName);
            logger.debug("Download result is {}.", returnValue);
            if (returnValue == 0 || returnValue == 1) {
                cachePath = downloader.getArmCachePath(voicePath);
                logger.debug("Voice local path is {}.", cachePath);
            } else if (returnValue == 2) {
                cachePath = "2";
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return cachePath;
    }

    /**
     * Views of one voice row, cached in the row's tag so recycled rows skip the lookups;
     * uploadProgress serves as the download spinner.
     */
    static class ViewHolder {
        LinearLayout listenVoiceLayout;
        LinearLayout voiceLengthLayout;
        ImageView voiceAnim;
        TextView timeLengthText;
        ImageView deleteImage;
        ProgressBar uploadProgress;
    }
}
