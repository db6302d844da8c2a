/*
 * Shows one consultation as a detail header (doctors, purpose, patients, advice, handling status)
 * stacked above its chat messages, and lets the user send text, voice, pictures and video into
 * that chat. onCreate binds the views and registers a broadcast receiver. refreshData then fills
 * the header from the ward and consultation info rows in the local database, and readLocalMessages
 * rebuilds the chat rows from stored messages and diffs them into a header-wrapped RecyclerView.
 * Clicks on views registered with this activity go to ConsultationChatInfoPresenter, which reads
 * and changes the screen's state through the public getters and setters. Voice recording runs from
 * onTouchEvent with a one-second Timer and main-thread handlers, while advice voice clips are
 * downloaded on worker threads and played through one MediaPlayer guarded by the activity's
 * monitor.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.check_picture.imageloader.ImageAdapter2;
import com.ralvilin.doctor.activity.consultation_info.adapter.MainChatAdapter;
import com.ralvilin.doctor.activity.consultation_info.adapter.OnItemClickListener;
import com.ralvilin.doctor.activity.consultation_info.adapter.PatientsAdapter;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationAttachment;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationInfo;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.consultation_info.helper.ConversationDiffCallback;
import com.ralvilin.doctor.activity.consultation_info.listener.MessageClickListener;
import com.ralvilin.doctor.activity.consultation_info.presenter.ConsultationChatInfoPresenter;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.AdoptTransferDialogActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.conversation.bean.ListenState;
import com.ralvilin.doctor.activity.conversation.bean.KeyValue;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.MessageContent;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.bean.UserInfo2;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.conversation.message.MessageHistoryLoader;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.activity.main.bean.Patient2;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.CustomMenuOperation;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.ctrl.recyclerview.HeaderFooterAdapter;
import com.ralvilin.doctor.listener.NoDoubleClickListener;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.audio.VoiceRecorder;
import com.ralvilin.doctor.task.download.FileDownloader;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.PermissionHelper;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsultationChatInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys for one-time guide flags in the shared preferences. Each is read with a default of
     * true, meaning the guide still shows. hideFinishGuide, hideWriteAdviceGuide and
     * hideSpeakGuide store false for their own key. onDestroy stores false for the advice-voice
     * key once any advice voice clip was listed.
     */
    private static final String KEY_FIRST_GUIDE_ADVICE_VOICE = "FIRST_GUIDE_ADVICE_VOICE";
    private static final String KEY_FIRST_GUIDE_WRITE_ADVICES = "FIRST_GUIDE_WRITE_ADVICES";
    private static final String KEY_FIRST_GUIDE_SPEAK = "FIRST_GUIDE_SPEAK";
    private static final String KEY_FIRST_GUIDE_FINISH_CONSULTATION = "FIRST_GUIDE_FINISH_CONSULTATION";
    /**
     * Static flag set true in onCreate and false in onDestroy. Because it is static, every
     * instance shares it: with two instances alive, the first one destroyed clears it while the
     * second still shows.
     */
    public static boolean isShowing = false;

    /**
     * Doctor details keyed as doctor id, underscore, hospital id, for example "12_3".
     * refreshDoctorIcons adds or overwrites entries, and nothing in this class removes them. Other
     * classes read the map through getDoctorInfoMap.
     */
    private Map<String, DoctorInfoBean> doctorInfoMap = new HashMap<>();

    private LinearLayout scrollLayout;
    private RelativeLayout headLayout;
    private LinearLayout confirmConsultationLayout;
    private LinearLayout confirmLayout;
    private ImageButton moreButton;
    private TextView titlePurposeText;
    private TextView invitedDoctorNameText;
    private TextView invitedDoctorTitleText;
    private TextView invitedHospitalText;
    private CircleImageView invitedHeadImage;
    private TextView doctorNameText;
    private TextView doctorTitleText;
    private TextView hospitalText;
    private TextView requestTimeText;
    private TextView purposeText;
    private LinearLayout purposeArrowLayout;
    private ImageView purposeArrowImage;
    private CircleImageView headImage;
    /**
     * Head image URLs copied from the ward by refreshData. They are kept so that the Glide error
     * callbacks can retry the same URL through sendStatusHandler.
     */
    private String doctorHeadUrl;
    private String invitedHeadUrl;
    private LinearLayout patientLayout;
    private TextView patientNameText;
    private TextView patientSexText;
    private TextView patientAgeText;
    private TextView patientBedNoText;
    private LinearLayout diseaseLayout;
    private TextView diseaseText;
    private LinearLayout patientArrowLayout;
    private ImageView patientArrowImage;
    private LinearLayout mediasLayout;
    private ImageView mediasImage;
    private LinearLayout emrLayout;
    private ImageView emrImage;
    private LinearLayout dicomLayout;
    private ImageView dicomImage;
    private TextView picturesText;
    private String patientPhone;
    /**
     * Gates for the call actions handled in onActivityResult. refreshData derives them from the
     * ward's call flags and its status, and they stay false until it runs.
     */
    private boolean isCallPatientAvailable = false;
    private boolean isCallDoctorEnabled = false;
    private String patientName;
    private TextView emrPointText;
    private TextView dicomPointText;
    private TextView mediasPointText;
    /**
     * Patient shown in the detail header. currentPatientIndex survives reloads, so refreshData
     * picks the same position again. scrollIndex is the position the horizontal patient strip last
     * scrolled to, which may sit one past or one before the selected patient.
     */
    private Patient2 currentPatient;
    private int currentPatientIndex = 0;
    private int scrollIndex = 0;
    private RelativeLayout patientsLayout;
    private RecyclerView patientsRecycler;
    private PatientsAdapter patientAdapter;
    private TextView patientTitleText;
    private LinearLayout adviceLayout;
    private LinearLayout adviceInfoLayout;
    private LinearLayout writeAdvicesLayout;
    private LinearLayout addAdvicesLayout;
    private ImageView writeAdvicesImage;
    private TextView handleDoctorNameText;
    private TextView handleDoctorTitleText;
    private TextView handleHospitalText;
    private TextView handleTimeText;
    private TextView adviceText;
    private LinearLayout transferLayout;
    private TextView agreeTransferText;
    private LinearLayout adviceArrowLayout;
    private ImageView adviceArrowImage;
    private ImageView adviceIconImage;
    private String adviceDoctorIcon;
    private LinearLayout wordsLayout;
    private TextView adviceDoctorNameText;
    private ImageView adviceDoctorSignImage;
    private LinearLayout adviceVoicesLayout;
    private ListView adviceListView;
    private ContentListAdapter contentAdapter;
    private MediaPlayer mediaPlayer;
    /**
     * Image whose frame animation marks the clip now playing. Its tag holds that attachment's
     * content string, which getView compares to restart the animation on recycled rows. stopMusic
     * and playStopHandler reset it to the voiceAnimRes drawable and clear it.
     */
    private ImageView playingVoiceImage;
    private boolean isPlayingMusic = false;
    private LinearLayout handlersLayout;
    private LinearLayout voiceButtonLayout;
    private LinearLayout keyboardButtonLayout;
    private LinearLayout downKeyboardButtonLayout;
    private LinearLayout sendContentLayout;
    private EditText contentEditText;
    private Button sendButton;
    private LinearLayout convertLayout;
    private ToggleButton convertToggle;
    private LinearLayout moreBtnLayout;
    private LinearLayout textMoreLayout;
    private LinearLayout moreLayout;
    private Button voiceButton;
    private LinearLayout videosLayout;
    private Button videoButton;
    private Button picturesButton;
    private Button cameraButton;
    private VoiceRecorder voiceRecorder;
    /**
     * Recording state shared by onTouchEvent and the timer handlers. isVoicePressed says the
     * current touch began on the voice button. recordState is 1 when idle and 2 while recording.
     * voiceFileName names the clip inside voiceRecorder.cacheDir.
     */
    private boolean isVoicePressed;
    private boolean isVoiceTooShort = false;
    private int recordState = 1;
    private String voiceFileName;
    /**
     * Start and latest tick of the current recording in milliseconds. Their difference divided by
     * 1000 and truncated gives the elapsed seconds, so 1,999 ms counts as 1 second and 999 ms as
     * 0.
     */
    private long recordStartTime;
    private long recordCurrentTime;
    private View voicePopupView;
    private LinearLayout voiceLoadingHint;
    private LinearLayout voiceRecordingHint;
    private LinearLayout voiceTooShortHint;
    private ImageView volumeImage;
    private TextView timerText;
    private LinearLayout voiceLayout;
    private LinearLayout deleteRecordLayout;
    /**
     * Created with the activity on the main thread, so the runnables posted to it (volume polling,
     * recording hint delays) run there and can touch views.
     */
    private Handler uiHandler = new Handler();
    /**
     * Timer that ticks once a second while recording; it is null when idle. maxRecordSeconds caps
     * a clip: at 60 elapsed seconds the tick hands over to recordEndHandler, and the countdown
     * text appears for the last 10 seconds.
     */
    private Timer recordTimer;
    private int maxRecordSeconds = 60;
    /**
     * refreshData sets this flag from the advice branch it takes, and other classes read it
     * through isAdviceVisible(). hasDiseaseCase, hasDicom and hasMedia mirror the current
     * patient's attachment flags, which updatePatientIcons uses to pick colored or gray icons.
     */
    private boolean isAdviceVisible = false;
    private boolean hasDiseaseCase = false;
    private LinearLayout handlerLayout;
    private TextView handlerStatusText;
    private TextView handlerTimeText;
    private LinearLayout rejectReasonLayout;
    private TextView rejectReasonText;
    private LinearLayout reasonArrowLayout;
    private ImageView reasonArrowImage;
    private ImageView adoptedImage;
    private boolean hasDicom = false;
    private boolean hasMedia = false;
    private boolean callReady = false;
    /**
     * These two hold the ward's raw call permissions. isCallPatientAvailable and
     * isCallDoctorEnabled are the gated values that are checked before a call starts.
     */
    private boolean isPatientCallAvailable = false;
    private boolean isDoctorCallAvailable = false;

    /**
     * showAdoptState sets isAnswered, and refreshData calls it only for the applying side.
     * isAnswered lets showTransfer offer a reply link. adviceType travels to presenter.adoptAdvice
     * when the transfer dialog returns; it starts as ALL and becomes TRANSFERS once the transfer
     * reply link is tapped.
     */
    private boolean isAnswered = false;
    private String adviceType = "ALL";

    /**
     * Every view registered with this activity as its click listener ends up here, and the
     * presenter decides by view what to do. A new clickable view registered this way must
     * therefore be handled in ConsultationChatInfoPresenter.handleClick.
     */
    @Override
    public void onClick(View v) {
        presenter.handleClick(v);
    }

    private boolean canRefresh = true;
    /**
     * Cleared when a copy menu is about to show on one of the long texts. The next onResume sees
     * false, skips presenter.loadConsultation once and sets it back to true.
     */
    private boolean canClickWords = true;
    private LinearLayout finishGuideLayout;
    private ImageView finishGuideImage;
    /**
     * hasAdviceVoice turns true when the main advice or any record lists voice attachments, and
     * onDestroy reads it to retire the advice-voice nudge. isFinishGuideShown tracks whether the
     * finish guide overlay is on screen.
     */
    private boolean hasAdviceVoice = false;
    private boolean isFinishGuideShown = false;
    private LinearLayout writeAdviceGuideLayout;
    private ImageView writeAdviceGuideImage;
    private LinearLayout speakGuideLayout;
    private ImageView speakGuideImage;
    // Package-visible: the compression task parts ($39, $39$1) log through it.
    static Logger logger = LoggerFactory.getLogger(ConsultationChatInfoActivity.class);
    private ConsultationChatInfoPresenter presenter;
    /**
     * Entry and exit times in milliseconds. releaseResources sends both, and their difference, to
     * analytics.
     */
    private long enterTime;
    private long leaveTime;
    /**
     * Taken from the intent's data bundle under "id". It filters broadcasts, keys the database
     * queries and names the draft preference, which is data_advices_ followed by this id.
     */
    private String consultationId;
    /**
     * Ward row loaded by refreshData. Most display code and readLocalMessages use it without a
     * null check, so they rely on refreshData having found a stored ward first.
     */
    private Ward mainBean;
    /**
     * Consultation detail row for this consultation, loaded in refreshData. The copy menus read
     * the full disease and advice text from it, and the voice download path is persisted through
     * it.
     */
    private ConsultationInfo consultationInfoBean;
    private FileDownloader downloader;

    /**
     * Accessors used by the presenter and adapters to read screen state; each returns the field
     * itself.
     */
    public ConsultationInfo getConsultationInfo() {
        return consultationInfoBean;
    }

    public LinearLayout getConfirmConsultationLayout() {
        return confirmConsultationLayout;
    }

    public LinearLayout getConfirmLayout() {
        return confirmLayout;
    }

    public boolean isFinishGuideShown() {
        return isFinishGuideShown;
    }

    public boolean isPlayingMusic() {
        return isPlayingMusic;
    }

    public ImageView getPlayingVoiceImage() {
        return playingVoiceImage;
    }

    public MainChatAdapter getMessageAdapter() {
        return messageAdapter;
    }

    public boolean isAdviceVisible() {
        return isAdviceVisible;
    }

    public Patient2 getCurrentPatient() {
        return currentPatient;
    }

    public ToggleButton getConvertToggle() {
        return convertToggle;
    }

    public EditText getContentEditText() {
        return contentEditText;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    public boolean isShowAllMessages() {
        return showAllMessages;
    }

    private boolean showAllMessages = false;

    public Map<String, DoctorInfoBean> getDoctorInfoMap() {
        return doctorInfoMap;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_consultation_chat_info;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * Override of BaseActivity's release hook. It drops references to header views, empties the
     * container layouts and clears presenter, so nothing that reads these fields or the presenter
     * may run afterwards. It then sends one analytics event with the entry time, leave time and
     * time spent. A JSONException while building the properties skips the event silently.
     */
    @Override
    protected void releaseResources() {
        logger.debug("Clear UI.");
        doctorNameText = null;
        doctorTitleText = null;
        hospitalText = null;
        headImage = null;
        requestTimeText = null;
        purposeText = null;
        if (purposeArrowLayout != null) {
            purposeArrowLayout.removeAllViews();
            purposeArrowLayout = null;
        }
        purposeArrowImage = null;
        moreButton = null;
        if (confirmConsultationLayout != null) {
            confirmConsultationLayout.removeAllViews();
            confirmConsultationLayout = null;
        }
        if (confirmLayout != null) {
            confirmLayout.removeAllViews();
            confirmLayout = null;
        }
        patientNameText = null;
        patientSexText = null;
        patientAgeText = null;
        diseaseText = null;
        if (diseaseLayout != null) {
            diseaseLayout.removeAllViews();
            diseaseLayout = null;
        }
        if (patientArrowLayout != null) {
            patientArrowLayout.removeAllViews();
            patientArrowLayout = null;
        }
        patientArrowImage = null;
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
        if (adviceLayout != null) {
            adviceLayout.removeAllViews();
            adviceLayout = null;
        }

        handleDoctorNameText = null;
        handleDoctorTitleText = null;
        handleHospitalText = null;
        handleTimeText = null;
        adviceText = null;
        if (adviceArrowLayout != null) {
            adviceArrowLayout.removeAllViews();
            adviceArrowLayout = null;
        }
        adviceArrowImage = null;
        adviceIconImage = null;

        if (wordsLayout != null) {
            wordsLayout.removeAllViews();
            wordsLayout = null;
        }

        if (handlerLayout != null) {
            handlerLayout.removeAllViews();
            handlerLayout = null;
        }
        handlerStatusText = null;
        handlerTimeText = null;
        if (rejectReasonLayout != null) {
            rejectReasonLayout.removeAllViews();
            rejectReasonLayout = null;
        }
        rejectReasonText = null;
        if (reasonArrowLayout != null) {
            reasonArrowLayout.removeAllViews();
            reasonArrowLayout = null;
        }
        reasonArrowImage = null;
        presenter = null;

        // Time spent is leaveTime minus enterTime. For example, enterTime 1,000 and leaveTime
        // 151,000 give 150,000 ms, which Utils2.formatDuration turns into text.
        leaveTime = System.currentTimeMillis();
        JSONObject properties = new JSONObject();
        try {
            properties.put("进入时间", Utils2.formatDateTime(enterTime));
            properties.put("返回时间", Utils2.formatDateTime(leaveTime));
            properties.put("处理时长", Utils2.formatDuration(leaveTime - enterTime));
            EventTracker.getInstance().trackEventWithParams(App.getInstance(), "协诊详情-返回", properties);
        } catch (JSONException e) {
        }
    }

    /**
     * Conversation id taken from the ward in refreshData. It keys the message query, the sends,
     * the unread count and the read marks. It stays null until a ward with info is loaded.
     */
    String consultationChatId;

    private LinearLayout imChatLayout;
    private TextView moreMsgText;
    private LinearLayout loadingLayout;
    private LinearLayout loadFailedLayout;

    /**
     * Id of the consultation info row as text. It is set near the end of refreshData and passed to
     * loadThumbnails, and it stays empty when no info row exists.
     */
    private String adviceId = "";

    /**
     * Id of the oldest message in the collapsed chat view. Once it is set, each collapsed reload
     * walks back from the newest message to it, so the visible window grows as messages arrive
     * instead of staying at five.
     */
    private String lastMessageId;
    private TextView imChatText;
    private RecyclerView messageList;
    private HeaderFooterAdapter wrapperAdapter;

    public String getConsultationId() {
        return consultationId;
    }

    private MainChatAdapter messageAdapter;
    /**
     * Drawable resource restored on the playing voice image when playback stops. setCurrentStatus
     * sets it, and so does the start of an advice clip, which uses R.anim.voice_round.
     */
    private int voiceAnimRes;
    private ImageButton moreInfoButton;
    private ImageButton avChatButton;

    public String getAdviceId() {
        return adviceId;
    }

    public String getLastChatId() {
        return consultationChatId;
    }

    public Ward getMainBean() {
        return mainBean;
    }

    /**
     * Created on the main thread, so its message runs where views may be changed.
     * readLocalMessages sends it an empty message after each rebuild. It shows the chat block when
     * the adapter has messages and hides it otherwise, logging instead of throwing if the views
     * are gone.
     */
    private Handler dispatchHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                if (messageAdapter.count() > 0) {
                    imChatLayout.setVisibility(View.VISIBLE);
                } else {
                    imChatLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. The two refresh-IM actions are acted
     * on only when the bundle's consultationId equals this screen's id. The attachment progress
     * action and ACTION_REFRESH_ALL_IM_NOT_BOTTOM apply whichever consultation they came from.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            String action = intent.getAction();
            if (action.equals(BroadcastActions.ACTION_REFRESH_IM)) {
                Bundle bundle = intent.getBundleExtra("data");
                if (bundle != null) {
                    String id = bundle.getString("consultationId", "");
                    if (id.equals(consultationId)) {
                        // New messages for this consultation: the list is rebuilt and jumps to the
                        // newest row.
                        readLocalMessages(true);
                    }
                }
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM)) {
                Bundle bundle = intent.getBundleExtra("data");
                if (bundle != null) {
                    String id = bundle.getString("consultationId", "");
                    if (id.equals(consultationId)) {
                        // A positive status from the history loader updates the indicator above
                        // older messages (see switchStatus); 0 or a missing value leaves it alone.
                        // The list is then rebuilt without scrolling, so the reader's position is
                        // kept.
                        int status = bundle.getInt("status", 0);
                        if (status > 0) {
                            switchStatus(status);
                        }
                        readLocalMessages(false);
                    }
                }
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_ATTACH_PROGRESS)) {
                Bundle bundle = intent.getBundleExtra("data");
                AttachmentProgress progress = (AttachmentProgress) bundle.getSerializable("message");
                showAttachProgress(progress);
            } else if (action.equals(BroadcastActions.ACTION_REFRESH_ALL_IM_NOT_BOTTOM)) {
                readLocalMessages(false);
            }
        }
    };

    /**
     * The percentage uses double division and then truncates: 250 of 1,000 bytes gives 25, and 999
     * of 1,000 gives 99. A total of 0 makes the double infinite or NaN, which the int cast turns
     * into Integer.MAX_VALUE or 0. The adapter finds the row by the attachment's uuid.
     */
    private void showAttachProgress(AttachmentProgress progress) {
        logger.debug("Attach progress.");
        int prog = (int) (((double) progress.getTransferred() / progress.getTotal()) * 100);
        messageAdapter.updateProgress(progress.getUuid(), prog);
    }

    /**
     * Exactly one of the three indicators is visible after each call. The receiver calls it with
     * positive statuses from ACTION_REFRESH_IM_NOT_BOTTOM.
     */
    public void switchStatus(int status) {
        logger.debug("Switch status.Status is {}.", status);
        // 1: more history can be shown, 2: loading failed, otherwise loading
        if (status == 1) {
            moreMsgText.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            loadFailedLayout.setVisibility(View.GONE);
        } else if (status == 2) {
            moreMsgText.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            loadFailedLayout.setVisibility(View.VISIBLE);
        } else {
            moreMsgText.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadFailedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the whole chat list from the database on each call. It picks the messages to show,
     * wraps them in a head row and an optional closing tip, and diffs the result against the
     * previous rows. It then marks the conversation read and clears its new-message notifications.
     * It is synchronized on the activity, the same monitor playLocalMusic holds while preparing a
     * clip on a worker thread, so a rebuild can wait for that. An exception is logged and leaves
     * whatever the adapter holds at that point.
     */
    public synchronized void readLocalMessages(boolean scrollToEnd) {
        logger.debug("Read local messages.");
        try {
            List<Message2> messages = SessionManager.getDatabase().messageDao().queryByChatId(consultationChatId);
            List<Message2> shownMessages = new ArrayList<>();
            // Collapsed mode applies only above five messages. With five or fewer, everything is
            // shown and the "more" link is hidden below.
            if (!showAllMessages && messages.size() > 5) {
                if (lastMessageId != null && lastMessageId.length() != 0) {
                    // newest first, back to the oldest message shown so far
                    for (int i = 0; i < messages.size(); i++) {
                        // Example: with m1..m8 stored and lastMessageId equal to m4, this adds m8,
                        // m7, m6, m5, m4 and stops; a new m9 would make it six rows. If
                        // lastMessageId is not among the messages, the loop runs to the end and
                        // adds all of them.
                        shownMessages.add(messages.get(messages.size() - i - 1));
                        if (lastMessageId.equals(messages.get(messages.size() - i - 1).getMsgId())) {
                            break;
                        }
                    }
                } else {
                    // First collapsed read: take the last five entries from the end of the list,
                    // e.g. m8..m4 of m1..m8, and remember the fifth one (m4) as lastMessageId. The
                    // size check above guarantees that i reaches 4, so the break is always
                    // reached.
                    for (int i = 0; i < messages.size(); i++) {
                        if (i < 5) {
                            shownMessages.add(messages.get(messages.size() - i - 1));
                            if (i == 4) {
                                lastMessageId = messages.get(messages.size() - i - 1).getMsgId();
                                break;
                            }
                        }
                    }
                }
                // The loops collect messages from the end of the list backwards, so reversing
                // restores stored order: m8..m4 becomes m4..m8.
                Collections.reverse(shownMessages);
            } else {
                shownMessages.addAll(messages);
                // With five or fewer messages there is nothing to expand. If the first stored
                // history state for this consultation is marked listened, showAllMessages is
                // forced true, so later messages beyond five are not collapsed.
                if (messages.size() <= 5) {
                    moreMsgText.setVisibility(View.GONE);
                    List<ListenState> states = SessionManager.getDatabase().historyStateDao().queryByConsultation(consultationId);
                    if (states.size() > 0 && states.get(0).isListened()) {
                        showAllMessages = true;
                    }
                }
            }
            // Snapshot of the rows currently shown, taken before clear(), so that DiffUtil below
            // can compare the old and new row lists.
            ArrayList<Message2> oldMessages = new ArrayList<>(messageAdapter.getMessages());
            List<Message2> newMessages = new ArrayList<>();
            messageAdapter.clear();
            // Synthetic first row. For CONSULTATION it is a tip. For WARD_ROUND and MEDICAL_RECORD
            // it is the ward's purpose, shown as an incoming text from the applying doctor and
            // timestamped with the creation time. Other types get no head row. A creation time
            // that is not a number throws here after clear(), and the catch below leaves the
            // adapter empty.
            Message2 headMessage = new Message2();
            MessageContent headContent = new MessageContent();
            if ("CONSULTATION".equals(mainBean.getConsultationType())) {
                headContent.setContent(getString(R.string.txt_write_im_tips));
                headMessage.setMessageContent(headContent).setMsgType("tip");
                newMessages.add(headMessage);
            } else if ("WARD_ROUND".equals(mainBean.getConsultationType()) || "MEDICAL_RECORD".equals(mainBean.getConsultationType())) {
                headContent.setContent(mainBean.getPurpose()).getExtra().setIcon(mainBean.getAppliedDoctorIcon())
                        .setAppliedId(mainBean.getAppliedDoctorId()).setHospital(mainBean.getAppliedHospitalName()).setConsultationId(consultationId);
                UserInfo2 sender = new UserInfo2();
                sender.setIcon(mainBean.getAppliedDoctorIcon()).setName(mainBean.getAppliedDoctorName()).setUserId(mainBean.getAppliedDoctorId());
                headMessage.setMessageContent(headContent).setSender(sender).setDirection("in")
                        .setTimestamp(Long.parseLong(mainBean.getCreationTime())).setStatus("success").setMsgType("text");
                newMessages.add(headMessage);
            }
            logger.debug("Message size is {}.", shownMessages.size());
            newMessages.addAll(shownMessages);
            // A closing tip row is appended after the real messages when the ward is FINISHED. Its
            // wording depends on the consultation type.
            if ("FINISHED".equals(mainBean.getStatus())) {
                Message2 tipMessage = new Message2();
                MessageContent tipContent = new MessageContent();
                int tipRes;
                switch (mainBean.getConsultationType()) {
                    case "MEDICAL_RECORD":
                        tipRes = R.string.txt_write_im_emr_finished_tips;
                        break;
                    case "WARD_ROUND":
                        tipRes = R.string.txt_write_im_remote_finished_tips;
                        break;
                    default:
                        tipRes = R.string.txt_write_im_consultation_finished_tips;
                        break;
                }
                tipContent.setContent(getString(tipRes));
                tipMessage.setMessageContent(tipContent).setMsgType("tip");
                newMessages.add(tipMessage);
            }
            // The adapter holds the new list before the diff result is dispatched, so the change
            // notifications describe rows it already has.
            messageAdapter.addMessages(newMessages);
            // The diff positions count messages only. They are dispatched to the message adapter,
            // and the header-wrapping adapter attached to the RecyclerView passes them on shifted
            // past the header.
            DiffUtil.calculateDiff(new ConversationDiffCallback(oldMessages, newMessages), true).dispatchUpdatesTo(messageAdapter);
            if (scrollToEnd) {
                // The header takes position 0 in the wrapped list, so count() as the target
                // reaches the last message row.
                messageList.scrollToPosition(messageAdapter.count());
            }
            // The visibility of the chat block is updated through dispatchHandler once the rows
            // have changed.
            dispatchHandler.sendEmptyMessage(0);
            // Reading the list counts as reading the conversation: the stored messages are marked
            // read and this consultation's IM_NEW_MESSAGE notifications are marked handled.
            ChatMessageManager.getInstance().updateMessageStatus(consultationChatId, "read");
            removeNewMessageNotifies();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Sets state 1 on every stored IM_NEW_MESSAGE notification of this consultation and saves each
     * one. Notifications of other types are left as they are.
     */
    private void removeNewMessageNotifies() {
        List<PushNotify> notifyList = SessionManager.getDatabase().pushNotifyDao().queryByType(consultationId, "IM_NEW_MESSAGE");
        if (notifyList.size() > 0) {
            for (PushNotify notify : notifyList) {
                notify.state = 1;
                SessionManager.getDatabase().pushNotifyDao().update(notify);
            }
        }
    }

    /**
     * The doctor count is added to the title only above 2. Example: 3 gives "Title(3)". WARD_ROUND
     * and MEDICAL_RECORD show the patient strip with its size and hide the single patient name.
     */
    private void updateTitleByStatus() {
        if (mainBean != null) {
            String status = mainBean.getConsultationType();
            switch (status) {
                case "CONSULTATION":
                    if (mainBean.getDoctorNum() > 2) {
                        super.setActionBarTitle(getString(R.string.title_consultation_information) + "(" + mainBean.getDoctorNum() + ")");
                    } else {
                        super.setActionBarTitle(getString(R.string.title_consultation_information));
                    }
                    patientsLayout.setVisibility(View.GONE);
                    patientTitleText.setText(getString(R.string.txt_patient_information));
                    titlePurposeText.setText(getString(R.string.txt_request_purpose));
                    patientNameText.setVisibility(View.VISIBLE);
                    break;
                case "WARD_ROUND":
                    if (mainBean.getDoctorNum() > 2) {
                        super.setActionBarTitle(getString(R.string.title_remote_check_information) + "(" + mainBean.getDoctorNum() + ")");
                    } else {
                        super.setActionBarTitle(getString(R.string.title_remote_check_information));
                    }
                    patientsLayout.setVisibility(View.VISIBLE);
                    // The patient count comes from patientAdapter, so refreshPatients must run
                    // before this, as it does in refreshData. For example, three patients give the
                    // txt_patient_information_number string formatted with 3.
                    patientTitleText.setText(String.format(getString(R.string.txt_patient_information_number), patientAdapter.getItems().size()));
                    titlePurposeText.setText(getString(R.string.txt_request_explain));
                    patientNameText.setVisibility(View.GONE);
                    break;
                case "MEDICAL_RECORD":
                    if (mainBean.getDoctorNum() > 2) {
                        super.setActionBarTitle(getString(R.string.title_emr_discuss_information) + "(" + mainBean.getDoctorNum() + ")");
                    } else {
                        super.setActionBarTitle(getString(R.string.title_emr_discuss_information));
                    }
                    patientsLayout.setVisibility(View.VISIBLE);
                    patientTitleText.setText(String.format(getString(R.string.txt_patient_information_number), patientAdapter.getItems().size()));
                    titlePurposeText.setText(getString(R.string.txt_request_explain));
                    patientNameText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the strip's items with the ward's patients, in order. A null patient list throws
     * inside the try and leaves the strip empty.
     */
    private void refreshPatients() {
        logger.debug("Set patients.");
        try {
            patientAdapter.getItems().clear();
            List<Patient2> patients = mainBean.getPatients();
            for (Patient2 patient : patients) {
                patientAdapter.getItems().add(patient);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * A sex stored as the string "null" is shown as empty. The bed number is shown only when it
     * is non-empty and not "null".
     */
    private void showPatientInfo() {
        logger.debug("Show patients.");
        // Only the current patient's fields are shown. patientName is kept for
        // getPatientAdviceName.
        if (currentPatient != null) {
            patientNameText.setText(currentPatient.getName());
            patientName = currentPatient.getName();
            String sex = currentPatient.getSex();
            if (sex.length() > 0 && !sex.equals("null")) {
                patientSexText.setText(sex);
            } else {
                patientSexText.setText("");
            }
            String age = currentPatient.getAge();
            if (age != null && age.length() > 0) {
                patientAgeText.setText(age);
            } else {
                patientAgeText.setText("");
            }
            String bedNumber = currentPatient.getBedNumber();
            if (bedNumber != null && bedNumber.length() > 0 && !"null".equals(bedNumber)) {
                // Example: bed number 12 is shown as 12 followed by the txt_number_bad text.
                patientBedNoText.setText(bedNumber + getString(R.string.txt_number_bad));
            } else {
                patientBedNoText.setText("");
            }
        }
    }

    /**
     * Sets hasMedia, which updatePatientIcons reads, so these two must run in this order, as they
     * do in refreshData and in the patient click handler. Each dot label shows only when the
     * patient has new items of that kind. currentPatient must be non-null here.
     */
    private void showPatientMedias() {
        logger.debug("Show medias.");
        hasMedia = currentPatient.isHasAttach();
        if (currentPatient.isHasNewEmr()) {
            emrPointText.setVisibility(View.VISIBLE);
        } else {
            emrPointText.setVisibility(View.GONE);
        }
        if (currentPatient.isHasNewDicom()) {
            dicomPointText.setVisibility(View.VISIBLE);
        } else {
            dicomPointText.setVisibility(View.GONE);
        }
        if (currentPatient.isHasNewMedias()) {
            mediasPointText.setVisibility(View.VISIBLE);
        } else {
            mediasPointText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the adopted stamp when any event in eventsJson has answerType AGREE_ADVICE. A null or
     * malformed eventsJson throws inside the try, so the stamp keeps its previous visibility.
     */
    private void showAdopted() {
        logger.debug("Show adopted.");
        try {
            boolean isAdopted = false;
            JSONArray array = new JSONArray(mainBean.getEventsJson());
            for (int i = 0; i < array.length(); i++) {
                JSONObject tempObj = array.getJSONObject(i);
                if (tempObj != null) {
                    String eventType = tempObj.optString("eventType");
                    String answerType = tempObj.optString("answerType");
                    if ("AGREE_ADVICE".equals(answerType)) {
                        isAdopted = true;
                        break;
                    }
                }
            }
            if (isAdopted) {
                adoptedImage.setVisibility(View.VISIBLE);
            } else {
                adoptedImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Decides whether the applicant can still act on the answer. isCommit ends true when the event
     * list is empty, or when no event carries AGREE_ADVICE or DISAGREE_ADVICE. A null eventsJson,
     * or an array of only null objects, leaves it false.
     */
    private void showAdoptState() {
        logger.debug("Show adopt.");
        boolean isCommit = false;
        try {
            if (mainBean.getEventsJson() != null) {
                JSONArray array = new JSONArray(mainBean.getEventsJson());
                if (array.length() == 0) {
                    isCommit = true;
                } else {
                    isCommit = false;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject tempObj = array.getJSONObject(i);
                        if (tempObj != null) {
                            String eventType = tempObj.optString("eventType");
                            String answerType = tempObj.optString("answerType");
                            if ("AGREE_ADVICE".equals(answerType) || "DISAGREE_ADVICE".equals(answerType)) {
                                isCommit = false;
                                break;
                            } else {
                                isCommit = true;
                            }
                        }
                    }
                }
            } else {
                isCommit = false;
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        // The more button and the finish guide appear only for an ANSWERED ward whose events hold
        // neither an agree nor a disagree answer. The guide, together with confirmLayout, keeps
        // showing until hideFinishGuide stores false under KEY_FIRST_GUIDE_FINISH_CONSULTATION.
        if ("ANSWERED".equals(mainBean.getStatus()) && isCommit) {
            isAnswered = true;
            moreButton.setVisibility(View.VISIBLE);
            if (SessionManager.getSharedPrefs(this).getBoolean(KEY_FIRST_GUIDE_FINISH_CONSULTATION, true)) {
                finishGuideLayout.setVisibility(View.VISIBLE);
                finishGuideImage.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
                isFinishGuideShown = true;
            } else {
                finishGuideLayout.setVisibility(View.GONE);
                finishGuideImage.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.GONE);
                isFinishGuideShown = false;
            }
        } else {
            isAnswered = false;
            finishGuideLayout.setVisibility(View.GONE);
            finishGuideImage.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.GONE);
            isFinishGuideShown = false;
            moreButton.setVisibility(View.GONE);
        }
    }

    private void emptyAction() {
    }

    /**
     * One counter serves all three image loads over the activity's lifetime. After
     * SessionManager.maxCacheSize retries in total, further load errors are only logged.
     */
    private int retryCount = 0;

    /**
     * Retry dispatcher for failed Glide loads. what 0 reloads the applying doctor's head, 1 the
     * advice doctor's icon and 2 the invited doctor's head. Each retry that fails again sends
     * another message, until retryCount reaches the limit.
     */
    private Handler sendStatusHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (retryCount < SessionManager.maxCacheSize) {
                retryCount++;
                if (msg.what == 0) {
                    loadDoctorHead();
                } else if (msg.what == 1) {
                    loadAdviceSign();
                } else if (msg.what == 2) {
                    loadInvitedHead();
                }
            }
        }
    };

    /**
     * The name is set on the custom view before the picture, and an empty URL shows the bundled
     * head drawable with no network load. Returning false from both callbacks leaves Glide's own
     * handling in place, and an error also queues a retry with what 0.
     */
    private void loadDoctorHead() {
        try {
            headImage.setCustomName(mainBean.getAppliedDoctorName(), doctorHeadUrl);

            if (doctorHeadUrl == null || doctorHeadUrl.length() == 0) {
                headImage.setImageResource(R.drawable.head);
            } else {
                Glide.with(this).load(doctorHeadUrl).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        logger.debug("Glide load success.");
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        logger.error("Glide load error.", e);
                        sendStatusHandler.sendEmptyMessage(0);
                        return false;
                    }
                }).into(headImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    /**
     * Same flow as loadDoctorHead for the invited doctor; a failed load retries with what 2.
     */
    private void loadInvitedHead() {
        try {
            invitedHeadImage.setCustomName(mainBean.getInvitedDoctorName(), invitedHeadUrl);

            if (invitedHeadUrl == null || invitedHeadUrl.length() == 0) {
                invitedHeadImage.setImageResource(R.drawable.head);
            } else {
                Glide.with(this).load(invitedHeadUrl).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        logger.debug("Glide load success.");
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        logger.error("Glide load error.", e);
                        sendStatusHandler.sendEmptyMessage(2);
                        return false;
                    }
                }).into(invitedHeadImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    /**
     * Loads adviceDoctorIcon, the advice doctor's icon from the consultation info, into
     * adviceIconImage. An empty value shows the bundled head drawable, and a Glide error retries
     * with what 1.
     */
    private void loadAdviceSign() {
        try {

            if (adviceDoctorIcon == null || adviceDoctorIcon.length() == 0) {
                adviceIconImage.setImageResource(R.drawable.head);
            } else {
                Glide.with(this).load(adviceDoctorIcon).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        logger.debug("Glide load success.");
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        logger.error("Glide load error.", e);
                        sendStatusHandler.sendEmptyMessage(1);
                        return false;
                    }
                }).into(adviceIconImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
        }
    }

    /**
     * The volume is truncated to an int and mapped to five levels: 0 to 2 give amp1, 3 gives amp2,
     * 4 gives amp3, 5 gives amp4, and 6 or more give amp5. For example, 3.7 becomes 3 and shows
     * amp2. A value such as -0.5 truncates to 0 and shows amp1, while -1.5 becomes -1, falls to
     * the default and shows amp5.
     */
    private void updateVolumeIcon(double volume) {
        switch ((int) volume) {
            case 0:
            case 1:
            case 2:
                volumeImage.setImageResource(R.drawable.amp1);
                break;
            case 3:
                volumeImage.setImageResource(R.drawable.amp2);
                break;
            case 4:
                volumeImage.setImageResource(R.drawable.amp3);
                break;
            case 5:
                volumeImage.setImageResource(R.drawable.amp4);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                volumeImage.setImageResource(R.drawable.amp5);
                break;
            default:
                volumeImage.setImageResource(R.drawable.amp5);
                break;
        }
    }

    /**
     * Receives the elapsed seconds in msg.what from the recording timer thread and shows the
     * remaining seconds: 52 elapsed shows 8. With 10 or fewer seconds left, the number replaces
     * the volume icon. It is created on the main thread, which lets the timer's ticks reach the
     * views.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int second = msg.what;
            timerText.setText(String.valueOf(maxRecordSeconds - second));
            if (maxRecordSeconds - second <= 10) {
                volumeImage.setVisibility(View.INVISIBLE);
                timerText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Polls the recorder's volume every 200 ms by reposting itself on uiHandler. stopVoice removes
     * it, which ends the loop.
     */
    private Runnable amplitudeRunnable = new Runnable() {
        @Override
        public void run() {
            double volume = voiceRecorder.getVolume();
            updateVolumeIcon(volume);
            uiHandler.postDelayed(amplitudeRunnable, 200);
        }
    };

    /**
     * Runs when the timer reaches maxRecordSeconds. The recordState check drops a message that
     * arrives after the finger was already lifted and the recording stopped. The clip is sent with
     * maxRecordSeconds as its length instead of a measured one.
     */
    private Handler recordEndHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (recordState != 2) {
                return;
            }
            recordTimer = null;
            voiceRecordingHint.setVisibility(View.GONE);
            stopVoice();
            recordState = 1;
            voicePopupView.setVisibility(View.GONE);
            List<String> list = new ArrayList<>();
            list.add(voiceRecorder.cacheDir + voiceFileName);
            openSendConfirm(list, maxRecordSeconds);
        }
    };

    /**
     * A URL equal to the user id followed by _doctor_name.png names a file in the app's internal
     * storage and is decoded from there. Anything else goes through Glide with no retry.
     * Exceptions are swallowed, so a failed signature stays blank.
     */
    private void loadSignImage(final ImageView imageView, final String url) {
        try {
            if ((SessionManager.userId + "_doctor_name.png").equals(url)) {
                imageView.setImageBitmap(Utils2.decodeInternalFile(this, url));
            } else {
                Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        logger.debug("Glide load success.");
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        logger.error("Glide load error.", e);
                        return false;
                    }
                }).into(imageView);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans the event list in eventsJson and stops at the first TRANSFER_HOSPITAL event, so
     * answerType belongs to that event. With no such event the layout is hidden and answerType is
     * not used.
     */
    private void showTransfer(LinearLayout layout, TextView text) {
        logger.debug("Show transfer.");
        try {
            boolean isTransfer = false;
            JSONArray array = new JSONArray(mainBean.getEventsJson());
            String answerType = "";
            for (int i = 0; i < array.length(); i++) {
                JSONObject tempObj = array.getJSONObject(i);
                if (tempObj != null) {
                    String eventType = tempObj.optString("eventType");
                    answerType = tempObj.optString("answerType");
                    if ("TRANSFER_HOSPITAL".equals(eventType)) {
                        isTransfer = true;
                        break;
                    }
                }
            }
            if (isTransfer) {
                layout.setVisibility(View.VISIBLE);
                // optString returns an empty string for a missing answerType, so an unanswered
                // transfer reaches the next branch. AGREE_TRANSFER shows a plain label with its
                // click listener removed.
                if ("AGREE_TRANSFER".equals(answerType)) {
                    text.setText(getString(R.string.btn_agree_transfer));
                    text.setVisibility(View.VISIBLE);
                    text.setOnClickListener(null);
                } else if ((answerType == null || answerType.length() <= 0) && isAnswered) {
                    // The reply link opens AdoptTransferDialogActivity with request 85.
                    // onActivityResult then sends the chosen STATUS to presenter.adoptAdvice with
                    // adviceType TRANSFERS. When the ward is not answered, or for any other
                    // answer, the label is hidden.
                    if (isAnswered) {
                        text.setText(getString(R.string.btn_click_reply));
                        text.setVisibility(View.VISIBLE);
                        text.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            protected void onNoDoubleClick(View v) {
                                adviceType = "TRANSFERS";
                                Intent intent = new Intent(ConsultationChatInfoActivity.this, AdoptTransferDialogActivity.class);
                                startActivityForResult(intent, 85);
                            }
                        });
                    }
                } else {
                    text.setVisibility(View.GONE);
                }
            } else {
                layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Fills the status block from the ward's status. Each branch that shows a time drops the first
     * five characters of the formatted string. info must be non-null, because the handle time is
     * parsed before any branch is chosen.
     */
    private void showConsultationStatus(Ward ward, final ConsultationInfo info) {
        if (ward != null) {
            logger.debug("Consultation status is {}.", ward.getStatus());
            String time = Utils2.formatTimeMinute(Long.parseLong(info.getHandleTime()));
            if ("REJECTED".equals(ward.getStatus())) {
                handlerLayout.setVisibility(View.VISIBLE);
                handlerStatusText.setText(getString(R.string.txt_backed));
                handlerTimeText.setVisibility(View.VISIBLE);
                handlerTimeText.setTextColor(0xFF939393);
                handlerTimeText.setText(time.substring(5));
                rejectReasonText.setText(info.getRejectReason());
                rejectReasonText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rejectReasonText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Layout layout = rejectReasonText.getLayout();
                        if (rejectReasonText.getLineCount() <= 4) {
                            reasonArrowLayout.setVisibility(View.GONE);
                        } else {
                            int index = layout.getLineEnd(3);
                            String newText = info.getRejectReason().subSequence(0, index - 3) + "...";
                            rejectReasonText.setText(newText);
                            reasonArrowLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else if ("UNANSWERD_AND_EXPIRED".equals(ward.getStatus())) {
                // Expired without an answer: only the status text is shown; the time view and the
                // reject reason block are hidden.
                handlerLayout.setVisibility(View.VISIBLE);
                handlerStatusText.setText(getString(R.string.txt_unHandler));
                handlerTimeText.setVisibility(View.GONE);
                handlerTimeText.setTextColor(0xFF939393);
                handlerTimeText.setText(time.substring(5));
                rejectReasonLayout.setVisibility(View.GONE);
                reasonArrowLayout.setVisibility(View.GONE);
            } else if ("UNANSWERED".equals(ward.getStatus()) && "APPLIED".equals(mainBean.getRole())) {
                // Still unanswered on the applying side: the deadline derived from the handle time
                // is shown through the txt_answer_before string, in a darker color. Any other
                // status and role combination hides the block.
                handlerLayout.setVisibility(View.VISIBLE);
                handlerStatusText.setText(getString(R.string.txt_unAnswer));
                handlerTimeText.setVisibility(View.VISIBLE);
                handlerTimeText.setTextColor(0xFF535353);
                handlerTimeText.setText(String.format(getString(R.string.txt_answer_before),
                        Utils2.formatDeadline(Long.parseLong(info.getHandleTime())).substring(5)));
                rejectReasonLayout.setVisibility(View.GONE);
                reasonArrowLayout.setVisibility(View.GONE);
            } else {
                handlerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses colored or gray icons for the records, DICOM and media entries. The media icon is
     * colored when the patient can add media or hasMedia is set, so showPatientMedias must run
     * before this.
     */
    private void updatePatientIcons(Patient2 currentPatient2) {
        hasDiseaseCase = currentPatient2.isHasEmr();
        if (hasDiseaseCase) {
            emrImage.setImageResource(R.drawable.disease_case);
        } else {
            emrImage.setImageResource(R.drawable.disease_case_gray);
        }

        hasDicom = currentPatient2.isHasDicom();
        if (hasDicom) {
            dicomImage.setImageResource(R.drawable.dicom);
        } else {
            dicomImage.setImageResource(R.drawable.dicom_gray);
        }
        if (currentPatient2.isCanAddMedias() || hasMedia) {
            mediasImage.setImageResource(R.drawable.picture);
        } else {
            mediasImage.setImageResource(R.drawable.picture_gray);
        }
    }

    /**
     * Sends the first path straight to presenter.sendVoice with the duration in seconds. No
     * confirmation is shown, and a null or empty list does nothing.
     */
    private void openSendConfirm(List<String> paths, int duration) {
        logger.debug("Open send confirm windows.");
        try {
            if (paths != null) {
                if (paths.size() > 0) {
                    String path = paths.get(0);
                    presenter.sendVoice(path, duration);
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Results are handled for RESULT_OK by request code. Two custom result codes from the camera
     * screen are matched whatever the request code was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Result of DiagnosisAdviceActivity, which case 82 starts with request 80.
                case 80: {
                    logger.debug("Commit advices success.");
                    Bundle bundle = data.getBundleExtra("data");
                    String type = bundle.getString("type", "");
                    boolean isReturn = bundle.getBoolean("IS_RETURN");
                    // When IS_RETURN is false, the local ward is marked ANSWERED and processed so
                    // that lists read the new state from the database. The screen then closes.
                    // When it is true, the consultation is reloaded in place.
                    if (!isReturn) {
                        List<Ward> wardList = SessionManager.getDatabase().wardDao().queryById(consultationId);
                        if (wardList.size() > 0) {
                            Ward tempWard = wardList.get(0);
                            tempWard.setStatus("ANSWERED").setUnprocessed(false);
                            SessionManager.getDatabase().wardDao().update(tempWard);
                        }
                        // The returned type is forwarded unchanged, together with the consultation
                        // id, to listeners of ACTION_CONSULTATION_SUCCESS.
                        Intent intent = new Intent(BroadcastActions.ACTION_CONSULTATION_SUCCESS);
                        Bundle data2 = new Bundle();
                        data2.putString("id", consultationId);
                        data2.putString("type", type);
                        intent.putExtra("data", data2);
                        sendBroadcast(intent);
                        finish();
                    } else {
                        presenter.loadConsultation();
                    }
                    // ACTION_REFRESH_MAIN_DATA_INITIATIVE is broadcast on both paths.
                    sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA_INITIATIVE));
                    break;
                }
                // These two results only reload the consultation through the presenter.
                case 83: {
                    logger.debug("Refuse result ok.");
                    presenter.loadConsultation();
                    break;
                }
                case 84:
                    presenter.loadConsultation();
                    break;
                // Call request. The network check comes first and returns before the bundle is
                // read. IS_CALL_DOCTOR, which defaults to false, then picks the doctor or the
                // patient branch, each guarded by the flag refreshData computed. Each outcome is
                // tracked with yes or no as its property value.
                case 86: {
                    Bundle bundle = data.getBundleExtra("data");
                    JSONObject properties = new JSONObject();
                    if (!KyUtils.networkStatusOK(this)) {
                        Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                        try {
                            properties.put("是否能点击", "no");
                            EventTracker.getInstance().trackEventWithParams(this, "协诊详情-打电话给患者", properties);
                        } catch (JSONException e) {
                        }
                        return;
                    }
                    if (bundle != null) {
                        boolean isCallDoctor = bundle.getBoolean("IS_CALL_DOCTOR", false);
                        logger.debug("Call phone: {}.", isCallDoctor);
                        if (isCallDoctor) {
                            if (isCallDoctorEnabled) {
                                try {
                                    properties.put("是否能点击", "yes");
                                    EventTracker.getInstance().trackEventWithParams(this, "会话-打电话给医生", properties);
                                } catch (JSONException e) {}
                                // The applying doctor is dialed directly, with the phone number
                                // stored on the ward.
                                Utils2.dialPhone(this, mainBean.getAppliedDoctorPhone());
                            } else {
                                Toast.makeText(this, getString(R.string.tips_doctor_not_have_phone), Toast.LENGTH_SHORT).show();
                                try {
                                    properties.put("是否能点击", "no");
                                    EventTracker.getInstance().trackEventWithParams(this, "会话-打电话给医生", properties);
                                } catch (JSONException e) {}
                            }
                        } else {
                            if (isCallPatientAvailable) {
                                try {
                                    properties.put("是否能点击", "yes");
                                    EventTracker.getInstance().trackEventWithParams(this, "协诊详情-打电话给患者", properties);
                                } catch (JSONException e) {}
                                // The patient is not dialed here: CallPhoneActivity receives the
                                // consultation id and type PATIENT in its data bundle.
                                String type = "PATIENT";
                                logger.debug("Open CallPhoneActivity.Type is {}.", type);
                                Bundle patientBundle = new Bundle();
                                patientBundle.putString("id", consultationId);
                                patientBundle.putString("type", type);
                                Intent intent = new Intent(this, CallPhoneActivity.class);
                                intent.putExtra("data", patientBundle);
                                startActivity(intent);
                                UmengTracker.getInstance().onEvent(this, "click_call_patient");
                            } else {
                                Toast.makeText(this, getString(R.string.tips_patient_not_have_phone), Toast.LENGTH_SHORT).show();
                                try {
                                    properties.put("是否能点击", "no");
                                    EventTracker.getInstance().trackEventWithParams(this, "协诊详情-打电话给患者", properties);
                                } catch (JSONException e) {}
                            }
                        }

                    }
                    break;
                }
                // Passes the returned bundle on to DiagnosisAdviceActivity; its result comes back
                // as request 80.
                case 82: {
                    logger.debug("Advices words tips.");
                    Bundle bundle = data.getBundleExtra("data");
                    if (bundle != null) {
                        Intent intent = new Intent(ConsultationChatInfoActivity.this, DiagnosisAdviceActivity.class);
                        intent.putExtra("data", bundle);
                        startActivityForResult(intent, 80);
                    }
                    break;
                }
                // Result of the transfer dialog started by showTransfer. STATUS is forwarded
                // together with the current adviceType.
                case 85: {
                    Bundle bundle = data.getBundleExtra("data");
                    if (bundle != null) {
                        logger.debug("Adopt success: {}.", bundle.getString("STATUS"));
                        presenter.adoptAdvice(false, bundle.getString("STATUS"), adviceType);
                    }
                    break;
                }
                // The position from the bundle is looked up in messageAdapter, and that message is
                // handed to the presenter to send again.
                case 100: {
                    logger.debug("Resend message.");
                    Bundle bundle = data.getBundleExtra("data");
                    Message2 message = messageAdapter.getMessage(bundle.getInt("position"));
                    presenter.resendMessage(message);
                    break;
                }
                case 89: {
                    // Picker result. The static selectedPaths is cleared so the next picker starts
                    // empty. Paths ending in .mp4 are videos and the rest are images: [a.jpg,
                    // b.mp4, c.png] gives images [a.jpg, c.png] and videos [b.mp4]. isOriginal
                    // decides how sendMediaFiles sends the images.
                    logger.debug("Check pictures success.");
                    Bundle bundle = data.getBundleExtra("data");
                    if (bundle != null) {
                        ImageAdapter2.selectedPaths.clear();
                        ArrayList<String> paths = bundle.getStringArrayList("lstPaths");
                        boolean isOriginal = bundle.getBoolean("isOriginal", false);
                        logger.debug("Check pictures size is {} and isOriginal is {}.", paths.size(), isOriginal);
                        if (paths.size() > 0) {
                            List<String> tempList = new ArrayList<>();
                            List<String> videoList = new ArrayList<>();
                            for (String path : paths) {
                                if (path.endsWith(".mp4")) {
                                    videoList.add(path);
                                } else {
                                    tempList.add(path);
                                }
                            }
                            sendMediaFiles(isOriginal, tempList, videoList);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (resultCode == 187) {
            // Camera result: one picture, never sent as original. Code 178 below does the same for
            // one video.
            logger.debug("Camera picture.");
            String picPath = data.getStringExtra("result_path");
            List<String> tempList = new ArrayList<>();
            tempList.add(picPath);
            sendMediaFiles(false, tempList, new ArrayList<String>());
        } else if (resultCode == 178) {
            logger.debug("Camera video.");
            String picPath = data.getStringExtra("result_path");
            List<String> tempList = new ArrayList<>();
            tempList.add(picPath);
            sendMediaFiles(false, new ArrayList<String>(), tempList);
        }
    }

    /**
     * Videos are sent first, on the calling thread. Images follow on a new thread unless
     * isOriginal is true, in which case they are also sent on the calling thread. Each send builds
     * the same extra info from the user profile, with an empty hospital and icon when there is no
     * profile, plus the ward's applying doctor and consultation ids. The list is then re-read and
     * scrolled to the end. Exceptions are logged, even when a video was already sent before the
     * failure.
     */
    private void sendMediaFiles(boolean isOriginal, final List<String> tempList, List<String> videoList) {
        logger.debug("Send img files.");
        try {
            if (videoList.size() > 0) {
                List<KeyValue> keyValues = new ArrayList<>();
                DoctorInfo doctorInfo = SessionManager.getUserProfile(this);
                MessageContent.ExtraInfo info = new MessageContent.ExtraInfo();
                if (doctorInfo != null) {
                    info.setHospital(doctorInfo.getHospitalName()).setIcon(doctorInfo.getAvatarUrl());
                } else {
                    info.setHospital("").setIcon("");
                }
                // The consultationId extra comes from the ward, not from the activity's
                // consultationId field.
                info.setAppliedId(getMainBean().getAppliedDoctorId()).setConsultationId(getMainBean().getConsultationId());
                for (String video : videoList) {
                    KeyValue keyValue = new KeyValue();
                    // Each file becomes a KeyValue with the path as key and its kind, video or
                    // image, as value.
                    keyValue.setValue("video").setKey(video);
                    keyValues.add(keyValue);
                }
                ChatMessageManager.getInstance().sendFiles(consultationChatId, keyValues, info.toMap());
                readLocalMessages(true);
            }

            if (!isOriginal && tempList.size() > 0) {
                // images not sent as originals are handled off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<KeyValue> keyValues = new ArrayList<>();
                        DoctorInfo doctorInfo = SessionManager.getUserProfile(ConsultationChatInfoActivity.this);
                        MessageContent.ExtraInfo info = new MessageContent.ExtraInfo();
                        if (doctorInfo != null) {
                            info.setHospital(doctorInfo.getHospitalName()).setIcon(doctorInfo.getAvatarUrl());
                        } else {
                            info.setHospital("").setIcon("");
                        }
                        info.setAppliedId(getMainBean().getAppliedDoctorId()).setConsultationId(getMainBean().getConsultationId());
                        for (String path : tempList) {
                            KeyValue keyValue = new KeyValue();
                            keyValue.setValue("image").setKey(path);
                            keyValues.add(keyValue);
                        }
                        ChatMessageManager.getInstance().sendFiles(consultationChatId, keyValues, info.toMap());
                        // The list rebuild touches views, so it goes back to the main thread once
                        // the worker's send returns.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                readLocalMessages(true);
                            }
                        });
                    }
                }).start();

            } else if (tempList.size() > 0) {
                List<KeyValue> keyValues = new ArrayList<>();
                DoctorInfo doctorInfo = SessionManager.getUserProfile(this);
                MessageContent.ExtraInfo info = new MessageContent.ExtraInfo();
                if (doctorInfo != null) {
                    info.setHospital(doctorInfo.getHospitalName()).setIcon(doctorInfo.getAvatarUrl());
                } else {
                    info.setHospital("").setIcon("");
                }
                info.setAppliedId(getMainBean().getAppliedDoctorId()).setConsultationId(getMainBean().getConsultationId());
                for (String path : tempList) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.setValue("image").setKey(path);
                    keyValues.add(keyValue);
                }
                ChatMessageManager.getInstance().sendFiles(consultationChatId, keyValues, info.toMap());
                readLocalMessages(true);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        // The base title is set first; updateTitleByStatus replaces it once the ward type is
        // known.
        super.setActionBarTitle(getString(R.string.title_consultation_information));
        isShowing = true;

        // A refusal of this permission closes the screen in onRequestPermissionsResult.
        PermissionHelper.requestAudioPermission(this);
        enterTime = System.currentTimeMillis();
        presenter = new ConsultationChatInfoPresenter(this);
        downloader = new FileDownloader();
        // The receiver is registered before any data is loaded, so refresh broadcasts sent while
        // the history loads are not missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_IM);
        filter.addAction(BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM);
        filter.addAction(BroadcastActions.ACTION_REFRESH_ATTACH_PROGRESS);
        filter.addAction(BroadcastActions.ACTION_REFRESH_ALL_IM_NOT_BOTTOM);
        registerReceiver(receiver, filter);

        // The detail header is inflated without a parent and added as the wrapper's header row, so
        // it scrolls with the messages. Views inside it are found through headView, while the
        // bottom input bar and the overlays are found on the activity.
        View headView = getLayoutInflater().inflate(R.layout.ml_consultation_info_title, null);
        messageAdapter = new MainChatAdapter(this);
        messageList = (RecyclerView) findViewById(R.id.lstMainItem);
        wrapperAdapter = new HeaderFooterAdapter<>(messageAdapter);
        wrapperAdapter.addHeaderView(headView);
        FastScrollLinearLayoutManager llm = new FastScrollLinearLayoutManager(this);
        messageList.setLayoutManager(llm);
        messageList.setAdapter(wrapperAdapter);

        // Tapping a message hides the keyboard and the more panel.
        messageAdapter.setListener(new MessageClickListener() {
            @Override
            public void onMessageClick(View v, int position) {
                logger.debug("On click position is {}.", position);
                Utils2.hideKeyboard(ConsultationChatInfoActivity.this);
                moreLayout.setVisibility(View.GONE);
            }
        });

        scrollLayout = (LinearLayout) headView.findViewById(R.id.llScroll);
        // Returning true consumes every touch on the header's scroll area after the keyboard and
        // the more panel are hidden.
        scrollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils2.hideKeyboard(getActivity());
                moreLayout.setVisibility(View.GONE);
                return true;
            }
        });
        headLayout = (RelativeLayout) findViewById(R.id.head);
        // A double tap on the action bar scrolls to the top. A click more than 300 ms after the
        // first click resets the count and starts a new pair. Example: clicks at 0 and 250 ms
        // scroll; with clicks at 0 and 400 ms, the second becomes a new first click. A third quick
        // click raises the count to 3 and does nothing.
        headLayout.setOnClickListener(new View.OnClickListener() {
            private static final long DOUBLE_CLICK_TIME = 300;
            private long firstClickTime, secondClickTime;
            private int clickCount;

            @Override
            public void onClick(View v) {
                if (firstClickTime != 0 && System.currentTimeMillis() - firstClickTime > DOUBLE_CLICK_TIME) {
                    clickCount = 0;
                }
                clickCount++;
                if (clickCount == 1) {
                    firstClickTime = System.currentTimeMillis();
                } else if (clickCount == 2) {
                    secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < DOUBLE_CLICK_TIME) {
                        logger.debug("Double click top action bar.");
                        messageList.smoothScrollToPosition(0);
                    }
                }
            }
        });

        confirmConsultationLayout = (LinearLayout) findViewById(R.id.llConfirmConsultation);
        confirmLayout = (LinearLayout) findViewById(R.id.llConfirm);
        // Tapping outside the confirm panel closes both overlays. Clicks on confirmLayout itself
        // go to the presenter.
        confirmConsultationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmConsultationLayout.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.GONE);
            }
        });
        confirmLayout.setOnClickListener(this);
        moreButton = (ImageButton) findViewById(R.id.imgBtnMore);
        moreButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                confirmConsultationLayout.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
            }
        });
        titlePurposeText = (TextView) headView.findViewById(R.id.txtTitlePurpose);
        doctorNameText = (TextView) headView.findViewById(R.id.txtDoctorName);
        doctorTitleText = (TextView) headView.findViewById(R.id.txtDoctorTitle);
        hospitalText = (TextView) headView.findViewById(R.id.txtHospital);
        requestTimeText = (TextView) headView.findViewById(R.id.txtRequestTime);
        headImage = (CircleImageView) headView.findViewById(R.id.imgHead);
        headImage.setOnClickListener(this);
        invitedHeadImage = (CircleImageView) headView.findViewById(R.id.imgInvitedHead);
        invitedHeadImage.setOnClickListener(this);
        invitedDoctorNameText = (TextView) headView.findViewById(R.id.txtInvitedDoctorName);
        invitedDoctorTitleText = (TextView) headView.findViewById(R.id.txtInvitedDoctorTitle);
        invitedHospitalText = (TextView) headView.findViewById(R.id.txtInvitedHospital);
        purposeText = (TextView) headView.findViewById(R.id.txtPurpose);
        // Long-press copy menu on the purpose. Item 1 copies mainBean's full purpose, not the
        // possibly shortened text on screen. Any other item only restores the white background.
        CustomMenuOperation.instance.showMenu(this, purposeText, new CustomMenuOperation.MenuOperation() {
            @Override
            public void onBeforeShow() {
                purposeText.setBackgroundColor(0xffd4e6fa);
                canClickWords = false;
            }

            @Override
            public void onDismissed() {
                purposeText.setBackgroundColor(0xffffffff);
            }

            @Override
            public void onItemSelected(int item) {
                switch (item) {
                    case 1://复制
                        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        manager.setText(mainBean.getPurpose());
                        Toast.makeText(ConsultationChatInfoActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        purposeText.setBackgroundColor(0xffffffff);
                        break;
                }
            }
        });
        purposeArrowLayout = (LinearLayout) headView.findViewById(R.id.llRequestArrow);
        purposeArrowLayout.setOnClickListener(this);
        purposeArrowImage = (ImageView) headView.findViewById(R.id.imgRequestArrow);

        patientLayout = (LinearLayout) headView.findViewById(R.id.llPatient);
        patientNameText = (TextView) headView.findViewById(R.id.edtPatientName);
        patientSexText = (TextView) headView.findViewById(R.id.txtPatientSex);
        patientAgeText = (TextView) headView.findViewById(R.id.txtPatientAge);
        patientBedNoText = (TextView) headView.findViewById(R.id.txtPatientBedNo);
        diseaseLayout = (LinearLayout) headView.findViewById(R.id.llDisease);
        diseaseText = (TextView) headView.findViewById(R.id.txtDisease);
        // Same copy menu for the disease text; it copies the full patient info from
        // consultationInfoBean.
        CustomMenuOperation.instance.showMenu(this, diseaseText, new CustomMenuOperation.MenuOperation() {
            @Override
            public void onBeforeShow() {
                diseaseText.setBackgroundColor(0xffd4e6fa);
                canClickWords = false;
            }

            @Override
            public void onDismissed() {
                diseaseText.setBackgroundColor(0xffffffff);
            }

            @Override
            public void onItemSelected(int item) {
                switch (item) {
                    case 1://复制
                        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        manager.setText(consultationInfoBean.getPatientInfo());
                        Toast.makeText(ConsultationChatInfoActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        diseaseText.setBackgroundColor(0xffffffff);
                        break;
                }
            }
        });
        patientArrowLayout = (LinearLayout) headView.findViewById(R.id.llPatientArrow);
        patientArrowLayout.setOnClickListener(this);
        patientArrowImage = (ImageView) headView.findViewById(R.id.imgPatientArrow);
        mediasLayout = (LinearLayout) headView.findViewById(R.id.llMedias);
        mediasLayout.setOnClickListener(this);
        mediasImage = (ImageView) headView.findViewById(R.id.imgMedias);
        emrLayout = (LinearLayout) headView.findViewById(R.id.llEMR);
        emrLayout.setOnClickListener(this);
        emrImage = (ImageView) headView.findViewById(R.id.imgEmr);
        dicomLayout = (LinearLayout) headView.findViewById(R.id.llDicom);
        dicomLayout.setOnClickListener(this);
        dicomImage = (ImageView) headView.findViewById(R.id.imgDicom);
        picturesText = (TextView) headView.findViewById(R.id.txtPictures);
        emrPointText = (TextView) headView.findViewById(R.id.txtEmrPoint);
        dicomPointText = (TextView) headView.findViewById(R.id.txtDicomPoint);
        mediasPointText = (TextView) headView.findViewById(R.id.txtMediasPoint);
        patientsLayout = (RelativeLayout) headView.findViewById(R.id.rlPatients);
        patientsRecycler = (RecyclerView) headView.findViewById(R.id.recyPatients);
        patientsRecycler.setHasFixedSize(true);
        patientTitleText = (TextView) headView.findViewById(R.id.txtPatientTitle);
        // A one-row horizontal staggered grid, used as a sideways strip of patients.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        patientsRecycler.setLayoutManager(layoutManager);
        patientAdapter = new PatientsAdapter(this);
        patientsRecycler.setAdapter(patientAdapter);
        patientAdapter.setOnItemClickListener(new OnItemClickListener() {

            boolean movingDown = false;

            @Override
            public void onItemClick(View view, int position) {
                // Picks the patient and scrolls the strip one step past it in the direction of
                // travel, so a neighbor stays in view. Example: with scrollIndex 0, tapping 3
                // gives 4 and moving down; then tapping 2 gives 1 and moving up. Tapping the item
                // at scrollIndex keeps the last direction. A negative index is clamped to 0 when
                // scrolling.
                currentPatient = patientAdapter.getItems().get(position);
                if (scrollIndex < position) {
                    scrollIndex = position + 1;
                    movingDown = true;
                } else if (scrollIndex > position) {
                    scrollIndex = position - 1;
                    movingDown = false;
                } else {
                    if (movingDown) {
                        scrollIndex = position + 1;
                    } else {
                        scrollIndex = position - 1;
                    }
                }
                currentPatientIndex = position;
                if (currentPatient != null) {
                    showPatientInfo();
                    showPatientMedias();
                    updatePatientIcons(currentPatient);
                }
                patientAdapter.setSelectedPosition(position);
                patientAdapter.notifyDataSetChanged();
                patientsRecycler.smoothScrollToPosition(scrollIndex < 0 ? 0 : scrollIndex);
            }
        });

        adviceVoicesLayout = (LinearLayout) headView.findViewById(R.id.llAdviceVoices);
        // Adapter for the main advice's voice attachments; refreshData refills it.
        contentAdapter = new ContentListAdapter();
        adviceListView = (ListView) headView.findViewById(R.id.lstItem);
        adviceListView.setAdapter(contentAdapter);
        adviceLayout = (LinearLayout) headView.findViewById(R.id.llAdvice);
        adviceInfoLayout = (LinearLayout) headView.findViewById(R.id.llAdviceInfo);
        writeAdvicesLayout = (LinearLayout) headView.findViewById(R.id.llWriteAdvices);
        writeAdvicesImage = (ImageView) headView.findViewById(R.id.imgWriteAdvices);
        writeAdvicesImage.setOnClickListener(this);
        addAdvicesLayout = (LinearLayout) headView.findViewById(R.id.llAddAdvices);
        addAdvicesLayout.setOnClickListener(this);
        handleDoctorNameText = (TextView) headView.findViewById(R.id.txtHandleDoctorName);
        handleDoctorTitleText = (TextView) headView.findViewById(R.id.txtHandleDoctorTitle);
        handleHospitalText = (TextView) headView.findViewById(R.id.txtHandleHospital);
        handleTimeText = (TextView) headView.findViewById(R.id.txtHandleTime);
        adviceText = (TextView) headView.findViewById(R.id.txtAdvice);
        // Copy menu for the advice text; it copies the full advice content.
        CustomMenuOperation.instance.showMenu(this, adviceText, new CustomMenuOperation.MenuOperation() {
            @Override
            public void onBeforeShow() {
                adviceText.setBackgroundColor(0xffd4e6fa);
                canClickWords = false;
            }

            @Override
            public void onDismissed() {
                adviceText.setBackgroundColor(0xffffffff);
            }

            @Override
            public void onItemSelected(int item) {
                switch (item) {
                    case 1://复制
                        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        manager.setText(consultationInfoBean.getAdviceContent());
                        Toast.makeText(ConsultationChatInfoActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        adviceText.setBackgroundColor(0xffffffff);
                        break;
                }
            }
        });
        transferLayout = (LinearLayout) headView.findViewById(R.id.llTransfer);
        agreeTransferText = (TextView) headView.findViewById(R.id.txtAgreeTransfer);
        adviceArrowLayout = (LinearLayout) headView.findViewById(R.id.llAdviceArrow);
        adviceArrowLayout.setOnClickListener(this);
        adviceArrowImage = (ImageView) headView.findViewById(R.id.imgAdviceArrow);
        adviceIconImage = (ImageView) headView.findViewById(R.id.imgAdviceIcon);
        wordsLayout = (LinearLayout) headView.findViewById(R.id.llWords);
        adviceDoctorNameText = (TextView) headView.findViewById(R.id.txtAdviceDoctorName);
        adviceDoctorSignImage = (ImageView) headView.findViewById(R.id.imgAdviceDoctorSign);
        handlerLayout = (LinearLayout) headView.findViewById(R.id.llHandler);
        handlerStatusText = (TextView) headView.findViewById(R.id.txtHandlerStatus);
        handlerTimeText = (TextView) headView.findViewById(R.id.txtHandlerTime);
        rejectReasonLayout = (LinearLayout) headView.findViewById(R.id.llRejectReason);
        rejectReasonText = (TextView) headView.findViewById(R.id.txtRejectReason);
        reasonArrowLayout = (LinearLayout) headView.findViewById(R.id.llReasonArrow);
        reasonArrowLayout.setOnClickListener(this);
        reasonArrowImage = (ImageView) headView.findViewById(R.id.imgReasonArrow);
        adoptedImage = (ImageView) headView.findViewById(R.id.imgAdopted);
        imChatLayout = (LinearLayout) headView.findViewById(R.id.llIMChat);
        imChatText = (TextView) headView.findViewById(R.id.txtIMChat);
        moreMsgText = (TextView) headView.findViewById(R.id.txtMoreMsg);
        // Toggles between the collapsed and the full list, at most once a second. Collapsing again
        // goes back to lastMessageId, so the collapsed window keeps any growth it had.
        moreMsgText.setOnClickListener(new NoDoubleClickListener(1000) {
            @Override
            protected void onNoDoubleClick(View v) {
                setShowAllMessages(!isShowAllMessages());
                readLocalMessages(false);
            }
        });
        loadingLayout = (LinearLayout) headView.findViewById(R.id.llLoading);
        loadFailedLayout = (LinearLayout) headView.findViewById(R.id.llLoadFailed);
        loadFailedLayout.setOnClickListener(this);

        handlersLayout = (LinearLayout) findViewById(R.id.rlHandlers);
        voiceButtonLayout = (LinearLayout) findViewById(R.id.llBtnVoice);
        keyboardButtonLayout = (LinearLayout) findViewById(R.id.llBtnKeyboard);
        // Switches from the button bar to the text input and opens the keyboard. The scroll to the
        // newest row waits 500 ms, until after the keyboard has opened.
        keyboardButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlersLayout.setVisibility(View.GONE);
                sendContentLayout.requestFocus();
                sendContentLayout.setVisibility(View.VISIBLE);
                Utils2.showKeyboard(getActivity());
                moreLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageList.scrollToPosition(messageAdapter.count());
                    }
                }, 500);
            }
        });
        downKeyboardButtonLayout = (LinearLayout) findViewById(R.id.llBtnDownKeyboard);
        // Switches back from the text input to the button bar and closes the keyboard.
        downKeyboardButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlersLayout.setVisibility(View.VISIBLE);
                sendContentLayout.setVisibility(View.GONE);
                convertLayout.setVisibility(View.GONE);
                Utils2.hideKeyboard(getActivity());
                moreLayout.setVisibility(View.GONE);
            }
        });
        // Only records that the press started on the voice button, and darkens the button.
        // Returning false leaves the gesture unconsumed, and onTouchEvent drives the recording
        // from the same touch.
        voiceButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isVoicePressed = true;
                voiceButtonLayout.setBackgroundResource(R.drawable.border_1_gray_rect_shape_gray);
                return false;
            }
        });

        sendContentLayout = (LinearLayout) findViewById(R.id.llSendContent);
        contentEditText = (EditText) findViewById(R.id.edtIMContent);
        contentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageList.scrollToPosition(messageAdapter.count());
                    }
                }, 500);
            }
        });
        // The convert toggle appears only while the keyboard is open, and only for the invited
        // side of a CONSULTATION. The callback reads convertLayout, which is assigned just below,
        // and mainBean, so both must be set by the time the keyboard opens.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(this, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {

                if (isOpen) {
                    if ("CONSULTATION".equals(mainBean.getConsultationType()) && "INVITED".equals(mainBean.getRole())) {
                        convertLayout.setVisibility(View.VISIBLE);
                    } else {
                        convertLayout.setVisibility(View.GONE);
                    }
                } else {
                    convertLayout.setVisibility(View.GONE);
                }
            }
        });
        convertLayout = (LinearLayout) findViewById(R.id.llConvert);
        convertToggle = (ToggleButton) findViewById(R.id.tglConvert);
        convertToggle.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.btnSendContent);
        // The input is cleared before the send, and the handler passed to the presenter clears it
        // again when it receives what 0.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("Send content.");
                Handler handler = new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        super.dispatchMessage(msg);
                        logger.debug("Send content handler what is {}.", msg.what);
                        if (msg.what == 0) {
                            contentEditText.setText("");
                        }
                    }
                };
                String content = contentEditText.getText().toString();
                contentEditText.setText("");
                presenter.sendText(content, handler);
            }
        });
        moreBtnLayout = (LinearLayout) findViewById(R.id.llBtnMore);
        // Both more buttons toggle the attachment panel, and opening it also scrolls to the newest
        // row. The keyboard is closed either way.
        moreBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                } else {
                    moreLayout.setVisibility(View.VISIBLE);
                    messageList.scrollToPosition(messageAdapter.count());
                }
                Utils2.hideKeyboard(getActivity());
            }
        });
        textMoreLayout = (LinearLayout) findViewById(R.id.llBtnTextMore);
        textMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                } else {
                    moreLayout.setVisibility(View.VISIBLE);
                    messageList.scrollToPosition(messageAdapter.count());
                }
                Utils2.hideKeyboard(getActivity());
            }
        });
        moreLayout = (LinearLayout) findViewById(R.id.llMore);
        voiceButton = (Button) findViewById(R.id.btnVoice);
        voiceButton.setOnClickListener(this);
        videosLayout = (LinearLayout) findViewById(R.id.llVideos);
        videoButton = (Button) findViewById(R.id.btnVideo);
        videoButton.setOnClickListener(this);
        picturesButton = (Button) findViewById(R.id.btnPictures);
        picturesButton.setOnClickListener(this);
        cameraButton = (Button) findViewById(R.id.btnCamera);
        cameraButton.setOnClickListener(this);
        // VoiceRecorder writes clips into its cacheDir, and onTouchEvent builds file paths from
        // that directory and voiceFileName.
        voiceRecorder = new VoiceRecorder();
        voicePopupView = findViewById(R.id.rcChat_popup);
        voiceLayout = (LinearLayout) findViewById(R.id.llVoice);
        deleteRecordLayout = (LinearLayout) findViewById(R.id.del_re);
        volumeImage = (ImageView) findViewById(R.id.volume);
        timerText = (TextView) findViewById(R.id.txtTimer);
        voiceRecordingHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
        voiceLoadingHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
        voiceTooShortHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
        finishGuideLayout = (LinearLayout) findViewById(R.id.llGuideFinishConsultation);
        finishGuideLayout.setOnClickListener(this);
        finishGuideImage = (ImageView) findViewById(R.id.imgGuideFinishConsultation);
        finishGuideImage.setOnClickListener(this);
        writeAdviceGuideLayout = (LinearLayout) findViewById(R.id.llGuideWriteAdvices);
        writeAdviceGuideLayout.setOnClickListener(this);
        writeAdviceGuideImage = (ImageView) findViewById(R.id.imgGuideWriteAdvices);
        writeAdviceGuideImage.setOnClickListener(this);
        speakGuideLayout = (LinearLayout) findViewById(R.id.llGuideSpeak);
        speakGuideLayout.setOnClickListener(this);
        speakGuideImage = (ImageView) findViewById(R.id.imgGuideSpeak);
        speakGuideImage.setOnClickListener(this);

        // Without a data bundle nothing is loaded, and the two header buttons stay unbound.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            consultationId = bundle.getString("id");
            // Notification filtering for this id is turned off again in onDestroy.
            NotificationHelper.getInstance().filterKey(consultationId);
            moreInfoButton = (ImageButton) findViewById(R.id.consultation_chat_info_ib_more_info);
            moreInfoButton.setOnClickListener(this);
            avChatButton = (ImageButton) findViewById(R.id.consultation_chat_info_ib_avchat);
            avChatButton.setOnClickListener(this);
            try {
                // refreshDoctorIcons fills doctorInfoMap from the database before the first rows
                // are drawn, and presenter.loadDoctors is started next.
                refreshData();
                refreshDoctorIcons();
                presenter.loadDoctors();
                int unread = ChatMessageManager.getInstance().getUnreadCount(consultationChatId);
                // The list is scrolled to the end on open only when unread messages exist. Remote
                // history is requested afterwards, and its progress arrives via
                // ACTION_REFRESH_IM_NOT_BOTTOM.
                readLocalMessages(unread > 0);
                MessageHistoryLoader.getInstance().loadHistory(this, consultationId, System.currentTimeMillis());
            } catch (Exception e) {
                logger.error("Exception.", e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs in one try block whose exceptions are swallowed, so super.onDestroy still
        // runs, but a failure skips the remaining steps. The advice-voice guide key is written
        // only while it is still true, and the value written is the opposite of hasAdviceVoice.
        try {
            unregisterReceiver(receiver);
            NotificationHelper.getInstance().unfilterKey(consultationId);
            if (SessionManager.getSharedPrefs(this).getBoolean(KEY_FIRST_GUIDE_ADVICE_VOICE, true)) {
                SessionManager.getSharedPrefs(this).edit().putBoolean(KEY_FIRST_GUIDE_ADVICE_VOICE, hasAdviceVoice ? false : true).apply();
            }
            // Stops an active recording: the timer, any pending end-of-recording message, the
            // recorder and the playback.
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
            recordEndHandler.removeCallbacksAndMessages(null);
            stopVoice();
            stopMusic();
            Glide.clear(headImage);
            // Lists elsewhere are told to refresh from local data once this screen closes.
            sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA));
            isShowing = false;
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops playback and resets the voice button, in case the press never
        // reached its release.
        super.onPause();
        stopMusic();
        if (voiceButtonLayout != null) {
            voiceButtonLayout.setBackgroundResource(R.drawable.border_1_gray_rect_shape_white);
        }

        contentEditText.clearFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 3: audio permission requested in onCreate
        if (requestCode == 3) {
            // An empty result array counts as a refusal and closes the screen too.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.permission_audio), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        // Each resume reloads the consultation through the presenter, except the one right after a
        // copy menu cleared canClickWords. The saved draft under data_advices_ plus the id is
        // restored into the input with the cursor at the end. The text watchers added in
        // refreshData keep that preference up to date.
        super.onResume();
        if (canClickWords) {
            presenter.loadConsultation();
        } else {
            canClickWords = true;
        }
        String advices = SessionManager.getSharedPrefs(this).getString("data_advices_" + consultationId, "");
        contentEditText.setText(advices);
        contentEditText.setFocusable(true);
        contentEditText.setFocusableInTouchMode(true);
        contentEditText.requestFocus();
        contentEditText.setSelection(contentEditText.getText().length());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drives voice recording from touches that reach the activity, and every touch first hides
        // the keyboard and the more panel. Without external storage a toast shows and the touch is
        // not handled. While isVoicePressed is set, DOWN inside the button starts recording, UP
        // inside it stops and sends, and UP outside it cancels and deletes the file. Any event
        // outside the button during recording swaps in the delete hint.
        Utils2.hideKeyboard(this);
        moreLayout.setVisibility(View.GONE);
        boolean result;
        // 判断是否有sd卡
        if (!Environment.getExternalStorageDirectory().exists()) {
            Toast.makeText(ConsultationChatInfoActivity.this, getString(R.string.tips_not_sd_card), Toast.LENGTH_LONG).show();
            result = false;
        } else {
            if (isVoicePressed && voiceButtonLayout != null) {
                int[] loc1 = new int[2];
                voiceButtonLayout.getLocationInWindow(loc1);
                int btn_rc_Y = loc1[1];
                int btn_rc_X = loc1[0];
                int[] loc2 = new int[2];
                deleteRecordLayout.getLocationInWindow(loc2);
                int rc_Y = loc2[1];
                int rc_X = loc2[0];
                if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {    //开始录音
                    if (!Environment.getExternalStorageDirectory().exists()) {        //判断SD卡是否存在
                        Toast.makeText(ConsultationChatInfoActivity.this, getString(R.string.tips_not_sd_card), Toast.LENGTH_LONG).show();
                        isVoicePressed = false;
                        return false;
                    }
                    // The press counts when it is below the button's top edge and within its
                    // width; no lower bound is checked. When AVChatHelper reports control enabled,
                    // only the state moves to 2 and nothing is recorded, so the release below just
                    // resets.
                    if (event.getRawY() > btn_rc_Y && event.getRawX() > btn_rc_X && event.getRawX() < btn_rc_X + voiceButtonLayout.getWidth()) {
                        if (AVChatHelper.getInstance().isControlEnabled()) {
                            recordState = 2;
                        } else {
                            // The popup starts with its loading hint and switches to the recording
                            // hint after 300 ms, unless a too-short release has already happened.
                            voicePopupView.setVisibility(View.VISIBLE); // 显示弹窗
                            voiceLoadingHint.setVisibility(View.VISIBLE);
                            voiceRecordingHint.setVisibility(View.GONE);
                            voiceTooShortHint.setVisibility(View.GONE);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isVoiceTooShort) {
                                        voiceLoadingHint.setVisibility(View.GONE);
                                        voiceRecordingHint.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 300);
                            voiceLayout.setVisibility(View.VISIBLE);
                            volumeImage.setVisibility(View.VISIBLE);
                            timerText.setVisibility(View.INVISIBLE);
                            deleteRecordLayout.setVisibility(View.GONE);
                            recordStartTime = System.currentTimeMillis();
                            // The file name is the start time in milliseconds, so a start time of
                            // 5000 gives 5000.amr.
                            voiceFileName = recordStartTime + ".amr";
                            startVoice(voiceFileName);
                            recordState = 2;

                            // Ticks at once and then every second on the timer's own thread, and
                            // only posts to handlers. For example, a tick at 59,400 ms elapsed
                            // sends 59 to countdownHandler, and the first tick at or after 60,000
                            // ms cancels the timer and hands over to recordEndHandler.
                            final Timer timer = new Timer();
                            TimerTask recordTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    recordCurrentTime = System.currentTimeMillis();
                                    int second = (int) ((recordCurrentTime - recordStartTime) / 1000);
                                    if (second >= maxRecordSeconds) {
                                        timer.cancel();
                                        recordEndHandler.sendEmptyMessage(0);
                                    } else {
                                        countdownHandler.sendEmptyMessage(second);
                                    }
                                }
                            };
                            recordTimer = timer;
                            recordTimer.schedule(recordTimerTask, 0, 1000);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP && recordState == 2) {    //停止录音
                    // A release inside the button, or any release while AVChatHelper reports
                    // control enabled.
                    if ((event.getRawY() > btn_rc_Y && event.getRawY() < btn_rc_Y + voiceButtonLayout.getHeight() && event.getRawX() > btn_rc_X && event.getRawX() < btn_rc_X + voiceButtonLayout.getWidth()) || AVChatHelper.getInstance().isControlEnabled()) {
                        if (!AVChatHelper.getInstance().isControlEnabled()) {
                            voiceRecordingHint.setVisibility(View.GONE);
                            recordTimer.cancel();
                            recordTimer = null;
                            stopVoice();
                            recordCurrentTime = System.currentTimeMillis();
                            recordState = 1;
                            // The length is truncated to whole seconds: a release at 1,800 ms
                            // gives 1 and is sent, while one at 900 ms gives 0 and counts as too
                            // short. A too-short clip shows its hint for 500 ms, and its file is
                            // deleted.
                            int sec = (int) ((recordCurrentTime - recordStartTime) / 1000);
                            if (sec < 1) {
                                isVoiceTooShort = true;
                                voiceLoadingHint.setVisibility(View.GONE);
                                voiceRecordingHint.setVisibility(View.GONE);
                                voiceTooShortHint.setVisibility(View.VISIBLE);
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        voiceTooShortHint.setVisibility(View.GONE);
                                        voicePopupView.setVisibility(View.GONE);
                                        isVoiceTooShort = false;
                                    }
                                }, 500);
                                File file = new File(voiceRecorder.cacheDir + voiceFileName);
                                if (file.exists()) {
                                    file.delete();
                                }
                                return false;
                            }
                            voicePopupView.setVisibility(View.GONE);
                            List<String> list = new ArrayList<>();
                            list.add(voiceRecorder.cacheDir + voiceFileName);
                            openSendConfirm(list, sec);
                        } else {
                            // With AVChatHelper control enabled, the release only restores the
                            // button and returns to idle, since no file was recorded.
                            voiceButtonLayout.setBackgroundResource(R.drawable.border_1_gray_rect_shape_white);
                            if (recordTimer != null) {
                                recordTimer.cancel();
                                recordTimer = null;
                            }
                            isVoicePressed = false;
                            recordState = 1;
                        }
                    } else {
                        // A release outside the button cancels: recording stops, the popup closes
                        // and the file is deleted without sending.
                        voicePopupView.setVisibility(View.GONE);
                        voiceLayout.setVisibility(View.VISIBLE);
                        deleteRecordLayout.setVisibility(View.GONE);
                        recordTimer.cancel();
                        recordTimer = null;
                        stopVoice();
                        recordState = 1;
                        File file = new File(voiceRecorder.cacheDir + voiceFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                // Runs for every event while the press is active, after the branches above.
                // Outside the button during recording it shows the delete hint; otherwise it shows
                // the normal recording view.
                if ((event.getRawY() <= btn_rc_Y || event.getRawY() >= btn_rc_Y + voiceButtonLayout.getHeight() || event.getRawX() <= btn_rc_X || event.getRawX() >= btn_rc_X + voiceButtonLayout.getWidth()) && recordState == 2) {    //手指移至录音键之外
                    voiceLayout.setVisibility(View.GONE);
                    deleteRecordLayout.setVisibility(View.VISIBLE);
                } else {
                    voiceLayout.setVisibility(View.VISIBLE);
                    deleteRecordLayout.setVisibility(View.GONE);
                }
            }
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Also called when nothing is recording, for example from onDestroy. It stops the volume
     * polling and the recorder and resets the button, and it logs any exception from the recorder.
     */
    private void stopVoice() {
        logger.debug("Stop voice.");
        try {
            voiceButtonLayout.setBackgroundResource(R.drawable.border_1_gray_rect_shape_white);
            uiHandler.removeCallbacks(amplitudeRunnable);
            voiceRecorder.stop();
            volumeImage.setImageResource(R.drawable.amp1);
            isVoicePressed = false;
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Playback is stopped first so that a clip does not play while recording. Volume polling
     * begins 200 ms after the recorder starts.
     */
    private void startVoice(String voiceFileName) {
        logger.debug("Start voice.");
        stopMusic();
        voiceRecorder.start(voiceFileName);
        uiHandler.postDelayed(amplitudeRunnable, 200);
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

    public ImageView getAdviceArrowImage() {
        return adviceArrowImage;
    }

    public ImageView getPatientArrowImage() {
        return patientArrowImage;
    }

    public ImageView getPurposeArrowImage() {
        return purposeArrowImage;
    }

    public String getPatientAdviceName() {
        return patientName;
    }

    public TextView getRejectReasonText() {
        return rejectReasonText;
    }

    public ImageView getReasonArrowImage() {
        return reasonArrowImage;
    }

    /**
     * Shares the activity monitor with playLocalMusic and readLocalMessages. The playing image's
     * animation is reset only when the player is actually playing. The player is released whenever
     * it exists and then set to null, so the next clip creates a new one.
     */
    public synchronized void stopMusic() {
        logger.debug("Stop music.");
        try {
            isPlayingMusic = false;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (playingVoiceImage != null) {
                    ((AnimationDrawable) playingVoiceImage.getBackground()).stop();
                    playingVoiceImage.setBackground(ContextCompat.getDrawable(getApplicationContext(), voiceAnimRes));
                    playingVoiceImage.setTag("");
                    playingVoiceImage = null;
                }
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    private String downloadVoice(String path) {
        logger.debug("Download voice.");
        String result = null;
        try {
            // Downloads into /ml_home/armCache/ with the last path segment as file name, so a path
            // ending in /v/abc.amr is stored as abc.amr. Codes 0 and 1 return the cached local
            // path, and code 2 returns the string "2". Any other code, or an exception, returns
            // null.
            int rtnCode = downloader.download(path, "/ml_home/armCache/", path.substring(path.lastIndexOf("/") + 1));
            logger.debug("Download result is {}.", rtnCode);
            if (rtnCode == 0 || rtnCode == 1) {
                result = downloader.getArmCachePath(path);
                logger.debug("Voice local path is {}.", result);
            } else if (rtnCode == 2) {
                result = "2";
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return result;
    }

    public synchronized void playLocalMusic(String path) {
        // Called on the worker thread started by an advice row click, so prepare() blocks that
        // thread, not the UI. An empty path returns without touching isPlayingMusic. Completion
        // and any failure both post to playStopHandler, which cleans up on the main thread.
        logger.debug("Play music.Path is {}.", path);
        if (path == null || path.length() == 0) {
            return;
        }
        isPlayingMusic = true;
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
                public void onCompletion(MediaPlayer mp) {
                    logger.debug("Play completion.");
                    playStopHandler.sendEmptyMessage(0);
                }
            });
        } catch (Exception e) {
            logger.error("Exception", e);
            playStopHandler.sendEmptyMessage(0);
        }
    }

    public void playBase64Music(String path) {
        // Same steps as playLocalMusic, except that the data source is a Uri that
        // ChatMessageManager decodes from the base64 text.
        logger.debug("Play music.Base64 is {}.", path);
        if (path == null || path.length() == 0) {
            return;
        }
        isPlayingMusic = true;
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, ChatMessageManager.getInstance().decodeBase64Audio(path));
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    logger.debug("Play completion.");
                    playStopHandler.sendEmptyMessage(0);
                }
            });
        } catch (Exception e) {
            logger.error("Exception", e);
            playStopHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Main-thread cleanup after a clip ends or fails to play. It resets the playing image's
     * animation, then releases the player while holding the activity monitor, the one that
     * playLocalMusic and stopMusic also take.
     */
    private Handler playStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.debug("Handler stop animation.");
            if (playingVoiceImage != null) {
                ((AnimationDrawable) playingVoiceImage.getBackground()).stop();
                playingVoiceImage.setBackground(ContextCompat.getDrawable(getApplicationContext(), voiceAnimRes));
                playingVoiceImage.setTag("");
                playingVoiceImage = null;
            }
            synchronized (ConsultationChatInfoActivity.this) {
                try {
                    isPlayingMusic = false;
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
        }
    };

    /**
     * Setters used by other classes to change screen state. Apart from setShowAllMessages below,
     * they only store the value.
     */
    public void setPlayingVoiceImage(ImageView playingVoiceImage) {
        this.playingVoiceImage = playingVoiceImage;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    /**
     * Stores the drawable resource that stopMusic and playStopHandler restore on the playing
     * image.
     */
    public void setCurrentStatus(int i) {
        this.voiceAnimRes = i;
    }

    public void setHasDiseaseCase(boolean hasDiseaseCase) {
        this.hasDiseaseCase = hasDiseaseCase;
    }

    public void setHasDicom(boolean hasDicom) {
        this.hasDicom = hasDicom;
    }

    public void setPatientCallAvailable(boolean isPatientCallAvailable) {
        this.isPatientCallAvailable = isPatientCallAvailable;
    }

    public void setAdviceType(String adviceType) {
        this.adviceType = adviceType;
    }

    public void setDoctorCallAvailable(boolean isDoctorCallAvailable) {
        this.isDoctorCallAvailable = isDoctorCallAvailable;
    }

    /**
     * Updates the link label before the flag; readLocalMessages reads the flag on its next call.
     */
    public void setShowAllMessages(boolean showAllMessages) {
        if (showAllMessages) {
            moreMsgText.setText(getString(R.string.txt_hide_msg));
        } else {
            moreMsgText.setText(getString(R.string.txt_show_more));
        }
        this.showAllMessages = showAllMessages;
    }

    public void hideFinishGuide() {
        // Storing false keeps the finish guide from showing again on later visits.
        SessionManager.getSharedPrefs(this).edit().putBoolean(KEY_FIRST_GUIDE_FINISH_CONSULTATION, false).apply();
        finishGuideLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.GONE);
        finishGuideImage.setVisibility(View.GONE);
        isFinishGuideShown = false;
    }

    public void hideWriteAdviceGuide() {
        // Stores false for the write-advice guide. The speak guide is hidden as well when it was
        // already dismissed or this is a test account; otherwise it stays visible as the next
        // guide.
        SessionManager.getSharedPrefs(this).edit().putBoolean(KEY_FIRST_GUIDE_WRITE_ADVICES, false).apply();
        writeAdviceGuideLayout.setVisibility(View.GONE);
        writeAdviceGuideImage.setVisibility(View.GONE);
        if (!SessionManager.getSharedPrefs(this).getBoolean(KEY_FIRST_GUIDE_SPEAK, true) || SessionManager.isTestAccount(mainBean.getConsultationId())) {
            speakGuideLayout.setVisibility(View.GONE);
            speakGuideImage.setVisibility(View.GONE);
        }
    }

    public void hideSpeakGuide() {
        SessionManager.getSharedPrefs(this).edit().putBoolean(KEY_FIRST_GUIDE_SPEAK, false).apply();
        speakGuideLayout.setVisibility(View.GONE);
        speakGuideImage.setVisibility(View.GONE);
    }

    /**
     * Loads the ward and consultation info from the local database and fills the header.
     * Everything after the early return runs only when the ward's isHasInfo() is true.
     */
    public void refreshData() {
        logger.debug("Refresh data.");
        // Notifications for this consultation are marked handled, except UNPROCESSED_CONSULTATION
        // ones. Those are cleared further down, and only when the ward is expired, finished or
        // answered.
        List<PushNotify> notifyList = SessionManager.getDatabase().pushNotifyDao().queryByConsultation(consultationId);
        if (notifyList.size() > 0) {
            for (PushNotify notify : notifyList) {
                if (!"UNPROCESSED_CONSULTATION".equals(notify.type)) {
                    notify.state = 1;
                    SessionManager.getDatabase().pushNotifyDao().update(notify);
                }
            }
        }
        // With no stored ward, mainBean keeps its earlier value, which is null on the first call.
        List<Ward> templist = SessionManager.getDatabase().wardDao().queryById(consultationId);
        if (templist.size() > 0) {
            mainBean = templist.get(0);
            if (!mainBean.isHasInfo()) {
                return;
            }
            refreshPatients();
            updateTitleByStatus();
            // currentPatientIndex is kept from the last selection, so a reload shows the same
            // position again.
            currentPatient = mainBean.getPatients().get(currentPatientIndex);
            consultationChatId = mainBean.getConversationId();
            // The ward is saved as read before anything is displayed.
            mainBean.setRead(true);
            mainBean.setReadState(1);
            SessionManager.getDatabase().wardDao().update(mainBean);
            if ("UNANSWERD_AND_EXPIRED".equals(mainBean.getStatus()) || "FINISHED".equals(mainBean.getStatus()) || "ANSWERED".equals(mainBean.getStatus())) {
                List<PushNotify> notifyPushList = SessionManager.getDatabase().pushNotifyDao().queryByType(consultationId, "UNPROCESSED_CONSULTATION");
                for (PushNotify push : notifyPushList) {
                    push.state = 1;
                    SessionManager.getDatabase().pushNotifyDao().update(push);
                }
            }
            requestTimeText.setText(Utils2.formatTimeMinute(Long.parseLong(mainBean.getCreationTime())));

            purposeText.setText(mainBean.getPurpose());

            // The invited side gets the button bar, the video call and the video entries, plus a
            // watcher that saves the draft and swaps the send and more buttons. The applying side
            // gets the text input directly and no call button, and two watchers there together do
            // the same work.
            if ("INVITED".equals(mainBean.getRole())) {
                imChatText.setText(getString(R.string.txt_teach_im_invited));
                if ("CONSULTATION".equals(mainBean.getConsultationType())) {
                    contentEditText.setHint(R.string.txt_hint_invited);
                }
                avChatButton.setVisibility(View.VISIBLE);
                videosLayout.setVisibility(View.VISIBLE);
                // The text input is shown only when the button bar is already hidden, so the
                // user's choice between the two is kept.
                if (handlersLayout.getVisibility() == View.GONE) {
                    sendContentLayout.setVisibility(View.VISIBLE);
                }
                // Example: typing only spaces keeps the send button hidden and disabled and shows
                // the more button; any visible character swaps them.
                contentEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String content = contentEditText.getText().toString();
                        SessionManager.getSharedPrefs(ConsultationChatInfoActivity.this).edit().putString("data_advices_" + consultationId, content).apply();
                        if (content.trim().length() == 0) {
                            sendButton.setVisibility(View.GONE);
                            sendButton.setEnabled(false);
                            textMoreLayout.setVisibility(View.VISIBLE);
                        } else {
                            sendButton.setVisibility(View.VISIBLE);
                            textMoreLayout.setVisibility(View.GONE);
                            sendButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            } else {
                imChatText.setText(getString(R.string.txt_study_im_applied));
                handlersLayout.setVisibility(View.GONE);
                avChatButton.setVisibility(View.GONE);
                sendContentLayout.setVisibility(View.VISIBLE);
                convertLayout.setVisibility(View.GONE);
                downKeyboardButtonLayout.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                videosLayout.setVisibility(View.INVISIBLE);
                contentEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (contentEditText.getText().toString().trim().length() == 0) {
                            sendButton.setVisibility(View.GONE);
                            sendButton.setEnabled(false);
                            textMoreLayout.setVisibility(View.VISIBLE);
                        } else {
                            sendButton.setVisibility(View.VISIBLE);
                            textMoreLayout.setVisibility(View.GONE);
                            sendButton.setEnabled(true);
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                contentEditText.setHint(getString(R.string.hint_input_im_question));
                // Second watcher on the applying side: it saves the draft on each change and
                // enables the send button for non-blank text, while the watcher above handles
                // visibility.
                contentEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        String content = contentEditText.getText().toString();
                        SessionManager.getSharedPrefs(ConsultationChatInfoActivity.this).edit().putString("data_advices_" + consultationId, content).apply();
                        if (content.trim().length() == 0) {
                            sendButton.setEnabled(false);
                        } else {
                            sendButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            // The applying and invited doctor cards are filled side by side, and each head image
            // load can retry through sendStatusHandler.
            doctorNameText.setText(mainBean.getAppliedDoctorName());
            doctorTitleText.setText(mainBean.getAppliedDoctorTitle());
            doctorHeadUrl = mainBean.getAppliedDoctorIcon();
            hospitalText.setText("" + mainBean.getAppliedHospitalName());
            loadDoctorHead();

            invitedDoctorNameText.setText(mainBean.getInvitedDoctorName());
            invitedDoctorTitleText.setText(mainBean.getInvitedDoctorTitle());
            invitedHeadUrl = mainBean.getInvitedDoctorIcon();
            invitedHospitalText.setText("" + mainBean.getInvitedHospitalName());
            loadInvitedHead();
            // The info row is optional. The advice branches below, and everything after the next
            // size check, depend on whether it exists.
            List<ConsultationInfo> consultationInfos = SessionManager.getDatabase().consultationInfoDao().queryByConsultation(consultationId);
            if (consultationInfos.size() > 0) {
                consultationInfoBean = consultationInfos.get(0);
            }
            // A test account with advice text sees the advice read-only. Otherwise unprocessed wards
            // show the write area to the invited side and hide the advice for the applying side.
            if (SessionManager.isTestAccount(mainBean.getConsultationId()) && consultationInfoBean != null && consultationInfoBean.getAdviceContent() != null && consultationInfoBean.getAdviceContent().length() > 0) {
                isAdviceVisible = true;
                adviceInfoLayout.setVisibility(View.VISIBLE);
                writeAdvicesLayout.setVisibility(View.GONE);
                addAdvicesLayout.setVisibility(View.GONE);
            } else if (mainBean.isUnprocessed()) {
                if ("INVITED".equals(mainBean.getRole())) {
                    adviceInfoLayout.setVisibility(View.GONE);
                    writeAdvicesLayout.setVisibility(View.VISIBLE);
                    addAdvicesLayout.setVisibility(View.GONE);
                    isAdviceVisible = false;
                    if (SessionManager.getSharedPrefs(this).getBoolean(KEY_FIRST_GUIDE_WRITE_ADVICES, true) && "CONSULTATION".equals(mainBean.getConsultationType())) {
                        writeAdviceGuideLayout.setVisibility(View.VISIBLE);
                        writeAdviceGuideImage.setVisibility(View.VISIBLE);
                    } else {
                        writeAdviceGuideLayout.setVisibility(View.GONE);
                        writeAdviceGuideImage.setVisibility(View.GONE);
                        if (!(SessionManager.getSharedPrefs(this).getBoolean(KEY_FIRST_GUIDE_SPEAK, true)) || SessionManager.isTestAccount(mainBean.getConsultationId())) {
                            speakGuideLayout.setVisibility(View.GONE);
                            speakGuideImage.setVisibility(View.GONE);
                        }
                    }
                } else {
                    adviceLayout.setVisibility(View.GONE);
                }
            } else {
                // Processed wards show the advice. Extra advice can be added only when
                // canAddAdditionAdvice is set and on the invited side.
                isAdviceVisible = true;
                adviceInfoLayout.setVisibility(View.VISIBLE);
                writeAdvicesLayout.setVisibility(View.GONE);
                if (mainBean.isCanAddAdditionAdvice() && "INVITED".equals(mainBean.getRole())) {
                    addAdvicesLayout.setVisibility(View.VISIBLE);
                } else {
                    addAdvicesLayout.setVisibility(View.GONE);
                }
            }
            patientPhone = mainBean.getPatientPhone();
            // Expired consultations and the WARD_ROUND and MEDICAL_RECORD types hide the advice
            // block whatever the branch above chose.
            if ("UNANSWERD_AND_EXPIRED".equals(mainBean.getStatus()) || "WARD_ROUND".equals(mainBean.getConsultationType()) || "MEDICAL_RECORD".equals(mainBean.getConsultationType())) {
                adviceLayout.setVisibility(View.GONE);
            }
            if ("APPLIED".equals(mainBean.getRole())) {//申请方
                // For the applying side, the status block is moved to the top of the header.
                scrollLayout.removeView(handlerLayout);
                scrollLayout.addView(handlerLayout, 0);
                showAdoptState();
                // Calling the patient needs the canCallPatient flag and a consultation that is neither
                // expired unanswered nor finished.
                isPatientCallAvailable = mainBean.isCanCallPatient();
                if (isPatientCallAvailable && !"UNANSWERD_AND_EXPIRED".equals(mainBean.getStatus()) && !"FINISHED".equals(mainBean.getStatus())) {
                    isCallPatientAvailable = true; //是否允许被点击（电话）
                } else {
                    isCallPatientAvailable = false;
                }

            } else {//被申请方
                isDoctorCallAvailable = mainBean.isCanCallDoctor();
                // Invited side: calling the doctor needs canCallDoctor and a status that is
                // neither expired unanswered nor finished.
                if (isDoctorCallAvailable && !"UNANSWERD_AND_EXPIRED".equals(mainBean.getStatus()) && !"FINISHED".equals(mainBean.getStatus())) {
                    isCallDoctorEnabled = true;
                } else {
                    isCallDoctorEnabled = false;
                }
            }
            purposeText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(16)
                @Override
                public void onGlobalLayout() {
                    purposeText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Layout layout = purposeText.getLayout();
                    if (purposeText.getLineCount() <= 5) {
                        purposeArrowLayout.setVisibility(View.GONE);
                        getPurposeArrowImage().setImageResource(R.drawable.double_up_arrow);
                    } else {
                        int index = layout.getLineEnd(4);
                        String newText = mainBean.getPurpose().subSequence(0, index - 3) + "...";
                        purposeText.setText(newText);
                        purposeArrowLayout.setVisibility(View.VISIBLE);
                        getPurposeArrowImage().setImageResource(R.drawable.double_down_arrow);
                    }
                }
            });

            // This later assignment is the one that holds: for both roles, isCallDoctorEnabled
            // ends equal to the ward's canCallDoctor flag, whatever the status.
            isDoctorCallAvailable = mainBean.isCanCallDoctor();
            if (isDoctorCallAvailable) {
                isCallDoctorEnabled = true;
            } else {
                isCallDoctorEnabled = false;
            }
            showPatientInfo();//患者信息
            // Everything from here on needs a stored consultation info row. Without one, the
            // disease text, status block, advice details and icons are left as they were.
            if (consultationInfos.size() > 0) {
                consultationInfoBean = consultationInfos.get(0);
                showPatientMedias();
                if (consultationInfoBean.getPatientInfo() != null && consultationInfoBean.getPatientInfo().length() > 0) {
                    diseaseLayout.setVisibility(View.VISIBLE);
                    diseaseText.setText(consultationInfoBean.getPatientInfo());
                    // Disease text is truncated to five lines the same way. The full patient info is kept
                    // in consultationInfoBean.
                    diseaseText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @TargetApi(16)
                        @Override
                        public void onGlobalLayout() {
                            diseaseText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Layout layout = diseaseText.getLayout();
                            if (diseaseText.getLineCount() <= 5) {
                                patientArrowLayout.setVisibility(View.GONE);
                                getPatientArrowImage().setImageResource(R.drawable.double_up_arrow);
                            } else {
                                int index = layout.getLineEnd(4);
                                String newText = consultationInfoBean.getPatientInfo().subSequence(0, index - 3) + "...";
                                diseaseText.setText(newText);
                                patientArrowLayout.setVisibility(View.VISIBLE);
                                getPatientArrowImage().setImageResource(R.drawable.double_down_arrow);
                            }
                        }
                    });
                } else {
                    diseaseLayout.setVisibility(View.GONE);
                }
                // Expired, finished and test-account consultations are read-only: the input bars,
                // the video call button and the more panel are hidden.
                if ("UNANSWERD_AND_EXPIRED".equals(mainBean.getStatus()) || "FINISHED".equals(mainBean.getStatus()) || SessionManager.isTestAccount(mainBean.getConsultationId())) {
                    handlersLayout.setVisibility(View.GONE);
                    sendContentLayout.setVisibility(View.GONE);
                    convertLayout.setVisibility(View.GONE);
                    avChatButton.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                }
                // Advice details appear for ANSWERED and FINISHED wards.
                if ("ANSWERED".equals(mainBean.getStatus()) || "FINISHED".equals(mainBean.getStatus())) {
                    adviceInfoLayout.setVisibility(View.VISIBLE);
                    writeAdvicesLayout.setVisibility(View.GONE);
                    //advice details
                    String records = "";
                    if (consultationInfoBean.getAdviceDoctorDepts().length() > 0) {
                        try {
                            // Department names from the JSON array are joined with 、 and the
                            // trailing separator is cut, so [{"name":"A"},{"name":"B"}] gives A、B.
                            // Malformed JSON leaves records empty.
                            JSONArray array = new JSONArray(consultationInfoBean.getAdviceDoctorDepts());
                            records = "";
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.optJSONObject(i);
                                    if (obj != null) {
                                        records += (obj.optString("name") + "、");
                                    }
                                }
                            }
                            if (records.length() > 0) {
                                records = records.substring(0, records.length() - 1);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    // The transfer row is shown only when the info reports a transfer event, and
                    // showWords may hide it again if a record carries its own.
                    if (consultationInfoBean.isHasTransferEvent()) {
                        showTransfer(transferLayout, agreeTransferText);
                    } else {
                        transferLayout.setVisibility(View.GONE);
                    }
                    adviceDoctorNameText.setText(consultationInfoBean.getAdviceDoctorName());
                    loadSignImage(adviceDoctorSignImage, consultationInfoBean.getSign());

                    handleDoctorNameText.setText(consultationInfoBean.getAdviceDoctorName());
                    handleDoctorTitleText.setText(consultationInfoBean.getAdviceDoctorTitle());
                    handleHospitalText.setText(records + "  " + consultationInfoBean.getAdviceHospitalName());
                    // The advice time is formatted and its first five characters are dropped, as
                    // in the status block.
                    handleTimeText.setText(Utils2.formatTimeMinute(Long.parseLong(consultationInfoBean.getAdviceTime())).substring(5));
                    adviceText.setText(consultationInfoBean.getAdviceContent());
                    adviceText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            adviceText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Layout layout = adviceText.getLayout();
                            if (adviceText.getLineCount() <= 3) {
                                adviceArrowLayout.setVisibility(View.GONE);
                                getAdviceArrowImage().setImageResource(R.drawable.double_up_arrow);
                            } else {
                                int index = layout.getLineEnd(2);
                                String newText = consultationInfoBean.getAdviceContent().subSequence(0, index - 3) + "...";
                                adviceText.setText(newText);
                                adviceArrowLayout.setVisibility(View.VISIBLE);
                                getAdviceArrowImage().setImageResource(R.drawable.double_down_arrow);
                            }
                        }
                    });
                    // The attachment list is rebuilt from scratch each time this branch runs, and
                    // any attachment sets hasAdviceVoice.
                    contentAdapter.clear();
                    if (consultationInfoBean.getAttachments().size() == 0) {
                        adviceVoicesLayout.setVisibility(View.GONE);
                    } else {
                        hasAdviceVoice = true;
                        adviceVoicesLayout.setVisibility(View.VISIBLE);
                    }
                    for (ConsultationAttachment m : consultationInfoBean.getAttachments()) {
                        contentAdapter.add(m);
                    }
                    adviceDoctorIcon = consultationInfoBean.getAdviceDoctorIcon();
                    loadAdviceSign();
                    showWords(String.valueOf(consultationInfoBean.getId()));
                }
                showConsultationStatus(mainBean, consultationInfoBean);
                // The info's id is the key for thumbnails and, through showWords, for the
                // records.
                adviceId = String.valueOf(consultationInfoBean.getId());
                presenter.loadThumbnails(adviceId);
                // The icons are refreshed after showPatientMedias has set hasMedia above.
                updatePatientIcons(currentPatient);
                emptyAction();
                showAdopted();
            }
        }
    }

    /**
     * Adds one row for each stored record of the info id given by refreshData. Rows are rebuilt
     * only when at least one record exists; with none, rows from an earlier call stay. Each row
     * has its own copy menu, three-line truncation with an arrow toggle, signature and voice list.
     */
    private void showWords(String tag) {
        logger.debug("Set words.");
        List<ConsultationRecord> records = SessionManager.getDatabase().consultationRecordDao().findByConsultationInfoId(tag);
        if (records.size() > 0) {
            wordsLayout.removeAllViews();
            for (int i = 0; i < records.size(); i++) {
                final ConsultationRecord record = records.get(i);
                View convertView = getLayoutInflater().inflate(R.layout.ml_consultation_words, null);
                TextView wordsTimeText = (TextView) convertView.findViewById(R.id.txtWordsTime);
                wordsTimeText.setText(Utils2.formatTimeMinute(Long.parseLong(record.getCreationTime())).substring(5));
                final TextView wordsText = (TextView) convertView.findViewById(R.id.txtWords);
                wordsText.setText(record.getAdvice());
                CustomMenuOperation.instance.showMenu(this, wordsText, new CustomMenuOperation.MenuOperation() {
                    @Override
                    public void onBeforeShow() {
                        wordsText.setBackgroundColor(0xffd4e6fa);
                        canClickWords = false;
                    }

                    @Override
                    public void onDismissed() {
                        wordsText.setBackgroundColor(0xffffffff);
                    }

                    @Override
                    public void onItemSelected(int item) {
                        switch (item) {
                            case 1://复制
                                ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                manager.setText(record.getAdvice());
                                Toast.makeText(ConsultationChatInfoActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                wordsText.setBackgroundColor(0xffffffff);
                                break;
                        }
                    }
                });
                final LinearLayout arrowLayout = (LinearLayout) convertView.findViewById(R.id.llWordsArrow);
                final ImageView arrowImage = (ImageView) convertView.findViewById(R.id.imgWordsArrow);
                final LinearLayout subAdviceVoicesLayout = (LinearLayout) convertView.findViewById(R.id.llSubAdviceVoices);
                ListView subItemList = (ListView) convertView.findViewById(R.id.lstSubItem);
                final LinearLayout subTransferLayout = (LinearLayout) convertView.findViewById(R.id.llSubTransfer);
                final TextView subTransferText = (TextView) convertView.findViewById(R.id.txtSubAgreeTransfer);
                TextView wordsDoctorName = (TextView) convertView.findViewById(R.id.txtWordsDoctorName);
                ImageView wordsDoctorSignImage = (ImageView) convertView.findViewById(R.id.imgWordsDoctorSign);
                // A record with a transfer event takes over the transfer display: the main
                // transfer block is hidden, and this row shows it.
                if (record.isHasTransferEvent()) {
                    transferLayout.setVisibility(View.GONE);
                    showTransfer(subTransferLayout, subTransferText);
                }
                wordsDoctorName.setText(record.getDoctorName());
                loadSignImage(wordsDoctorSignImage, record.getSign());
                wordsText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        wordsText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Layout layout = wordsText.getLayout();
                        if (wordsText.getLineCount() <= 3) {
                            arrowLayout.setVisibility(View.GONE);
                            arrowImage.setImageResource(R.drawable.double_up_arrow);
                        } else {
                            int index = layout.getLineEnd(2);
                            String newText = record.getAdvice().subSequence(0, index - 3) + "...";
                            wordsText.setText(newText);
                            arrowLayout.setVisibility(View.VISIBLE);
                            arrowImage.setImageResource(R.drawable.double_down_arrow);
                        }
                    }
                });
                // Toggles the row. While it shows more than three lines, it is cut back to three
                // with an ellipsis; otherwise the full advice is restored with no line limit. A
                // truncated row wraps to at most three lines, so the next tap expands it.
                arrowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wordsText.getLineCount() > 3) {
                            Layout layout = wordsText.getLayout();
                            int index = layout.getLineEnd(2);
                            String newText = record.getAdvice().subSequence(0, index - 3) + "...";
                            wordsText.setText(newText);
                            arrowImage.setImageResource(R.drawable.double_down_arrow);
                        } else {
                            wordsText.setText(record.getAdvice());
                            wordsText.setMaxLines(Integer.MAX_VALUE);
                            arrowImage.setImageResource(R.drawable.double_up_arrow);
                        }
                        wordsText.invalidate();
                    }
                });
                // Each record with attachments gets its own adapter, and records without any hide
                // their voice area.
                if (record.getAttachments().size() > 0) {
                    hasAdviceVoice = true;
                    ContentListAdapter adapter = new ContentListAdapter();
                    subItemList.setAdapter(adapter);
                    for (ConsultationAttachment attachments : record.getAttachments()) {
                        adapter.add(attachments);
                    }
                } else {
                    subAdviceVoicesLayout.setVisibility(View.GONE);
                }
                wordsLayout.addView(convertView);
            }
        }
    }

    /**
     * Loads the stored doctor details for this consultation into doctorInfoMap. An exception stops
     * the loop and is logged, and the entries added so far are kept.
     */
    public void refreshDoctorIcons() {
        logger.debug("Refresh doctors icon.");
        try {
            List<DoctorInfoBean> beans = SessionManager.getDatabase().doctorInfoDao().queryByConsultation(consultationId);
            for (DoctorInfoBean bean : beans) {
                doctorInfoMap.put(bean.id + "_" + bean.hospital.id, bean);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * List adapter for voice attachments. An attachment's getType() is used as its length in
     * seconds: it is shown with '' appended and sets the bubble width. Clicking a row downloads
     * the clip when needed and plays it through the activity's shared player.
     */
    private class ContentListAdapter extends BaseAdapter {

        private LayoutInflater inflater = getLayoutInflater();
        private ArrayList<ConsultationAttachment> adviceList = new ArrayList<>();

        public ContentListAdapter() {
        }

        public void clear() {
            adviceList.clear();
        }

        public void add(ConsultationAttachment adv) {
            adviceList.add(adv);
        }

        @Override
        public int getCount() {
            return adviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return adviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ml_consultation_advice_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.llListenVoice = (LinearLayout) convertView.findViewById(R.id.llListenVoice);
                viewHolder.llVoiceLength = (LinearLayout) convertView.findViewById(R.id.llVoiceLength);
                viewHolder.imgAnimVoice = (ImageView) convertView.findViewById(R.id.imgAnimVoice);
                viewHolder.txtTimeLength = (TextView) convertView.findViewById(R.id.txtTimeLength);
                viewHolder.imgDel = (ImageView) convertView.findViewById(R.id.imgDel);
                viewHolder.pbUpload = (ProgressBar) convertView.findViewById(R.id.pbUpload);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final ConsultationAttachment attachment = adviceList.get(position);

            // While the advice-voice guide key is still true, each bound row nudges its bubble 5
            // pixels left and back, 100 ms per pass, repeated 3 times in reverse mode.
            if (SessionManager.getSharedPrefs(ConsultationChatInfoActivity.this).getBoolean(KEY_FIRST_GUIDE_ADVICE_VOICE, true)) {
                TranslateAnimation anim = new TranslateAnimation(0, -5, 0, 0);
                anim.setInterpolator(new OvershootInterpolator());
                anim.setDuration(100);
                anim.setRepeatCount(3);
                anim.setRepeatMode(Animation.REVERSE);
                viewHolder.llVoiceLength.startAnimation(anim);
            }

            // Rows are recycled, so the animation follows the attachment, not the view. The row
            // whose content matches the playing image's tag restarts it, and other rows are reset.
            // Nothing changes while no clip is playing.
            if (playingVoiceImage != null) {
                if (attachment.getContent().equals(playingVoiceImage.getTag())) {
                    ((AnimationDrawable) playingVoiceImage.getBackground()).start();
                    voiceAnimRes = R.anim.voice_round;
                } else {
                    ((AnimationDrawable) viewHolder.imgAnimVoice.getBackground()).stop();
                    viewHolder.imgAnimVoice.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
                }
            }
            final ViewHolder viewHolder2 = viewHolder;
            // Created in getView on the main thread, so the worker thread below can post to it.
            // what 0 shows the row's progress bar, and any other value hides it.
            final Handler progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        viewHolder2.pbUpload.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder2.pbUpload.setVisibility(View.GONE);
                    }
                }
            };
            viewHolder.llListenVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("Play voice.Path is {}.", attachment.getContent());
                    // Stops any current clip and resets the previous playing image. This row's
                    // image then takes over, with its tag set to the attachment content.
                    if (isPlayingMusic) {
                        stopMusic();
                    }
                    if (playingVoiceImage != null) {
                        ((AnimationDrawable) playingVoiceImage.getBackground()).stop();
                        playingVoiceImage.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
                        playingVoiceImage.setTag("");
                    }
                    playingVoiceImage = viewHolder2.imgAnimVoice;
                    playingVoiceImage.setTag(attachment.getContent());
                    ((AnimationDrawable) playingVoiceImage.getBackground()).start();
                    voiceAnimRes = R.anim.voice_round;

                    // Downloading and preparing happen on a new thread. A missing local path, or a
                    // local file that no longer exists, leads to a download. A successful result
                    // is played, stored as the attachment's local path and saved through
                    // consultationInfoBean. Only a result of "2" leaves the progress bar visible,
                    // and a null or empty result stops the animation through playStopHandler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logger.debug("Local path is {}.", attachment.getLocalPath());
                            if (attachment.getLocalPath() == null || attachment.getLocalPath().length() <= 0) {
                                progressHandler.sendEmptyMessage(0);
                                String localPath = downloadVoice(attachment.getContent());
                                if (!"2".equals(localPath)) {
                                    progressHandler.sendEmptyMessage(1);
                                }
                                if (localPath != null && localPath.length() > 0) {
                                    playLocalMusic(localPath);
                                    attachment.setLocalPath(localPath);
                                    consultationInfoBean.updateLocalPath(attachment);
                                    SessionManager.getDatabase().consultationInfoDao().update(consultationInfoBean);
                                } else {
                                    playStopHandler.sendEmptyMessage(0);
                                }
                            } else {
                                File file = new File(attachment.getLocalPath());
                                if (file.exists()) {
                                    playLocalMusic(attachment.getLocalPath());
                                } else {
                                    progressHandler.sendEmptyMessage(0);
                                    String localPath = downloadVoice(attachment.getContent());
                                    if (!"2".equals(localPath)) {
                                        progressHandler.sendEmptyMessage(1);
                                    }
                                    if (localPath != null && localPath.length() > 0) {
                                        playLocalMusic(localPath);
                                        attachment.setLocalPath(localPath);
                                        consultationInfoBean.updateLocalPath(attachment);
                                        SessionManager.getDatabase().consultationInfoDao().update(consultationInfoBean);
                                    } else {
                                        playStopHandler.sendEmptyMessage(0);
                                    }
                                }
                            }
                        }
                    }).start();
                }
            });
            viewHolder.txtTimeLength.setText(attachment.getType() + "''");
            ViewGroup.LayoutParams params = viewHolder.llVoiceLength.getLayoutParams();
            // The bubble width in dp grows with the length: 70 up to 5 s, then +10 per second to
            // 120 at 10 s, +5 per second to 170 at 20 s, and +2 per second after that. Examples: 8
            // s gives 100, 15 s gives 145 and 30 s gives 190.
            int length = 70;
            int second = attachment.getType();
            if (second > 5 && second <= 10) {
                second -= 5;
                length += (second * 10);
            } else if (second > 10 && second <= 20) {
                second -= 10;
                length = 120 + (second * 5);
            } else if (second > 20) {
                second -= 20;
                length = 170 + (second * 2);
            }
            params.width = DensityUtils.dpToPx(ConsultationChatInfoActivity.this, length);
            viewHolder.llVoiceLength.setLayoutParams(params);
            // Rows here are read-only, so the delete icon is hidden.
            viewHolder.imgDel.setVisibility(View.GONE);
            return convertView;
        }

    }

    /**
     * Row views that getView caches in each convertView's tag.
     */
    private static class ViewHolder {
        LinearLayout llListenVoice, llVoiceLength;
        ImageView imgAnimVoice;
        TextView txtTimeLength;
        ImageView imgDel;
        ProgressBar pbUpload;

    }
}
