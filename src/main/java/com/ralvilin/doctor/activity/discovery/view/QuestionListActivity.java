/*
 * Shows one question thread: the asking doctor's header, the linked video and a list of answers
 * built from the local database plus unsent drafts, with text and press-and-hold voice replies.
 * onCreate reads the intent bundle, registers the broadcast receiver, renders cached rows through
 * refreshData, then calls loadQuestionInfo, which fetches on a worker thread; parseData builds the
 * models and dataHandler saves them on the main thread before rendering again. Every reply first
 * becomes a Draft in the PREPARING state; uploadVoiceRecords moves it to UPLOADING and sendComment
 * uploads it. The upload callbacks set the draft to succeeded or failed and broadcast
 * ACTION_LOCAL_DATA or ACTION_NETWORK_DATA to trigger a re-render or a reload. Recording state
 * (recording, recordState, recordTimer) and playback state (mediaPlayer, playing, playAnimImg) are
 * fields shared by the touch handling, the Handlers and the adapter rows.
 */
package com.ralvilin.doctor.activity.discovery.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer.util.Util;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.bean.ContactRecord;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.discovery.model.Answer2;
import com.ralvilin.doctor.activity.discovery.model.Draft;
import com.ralvilin.doctor.activity.discovery.model.Question2;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.KeyboardListenRelativeLayout;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.task.download.FileDownloader;
import com.ralvilin.doctor.task.audio.VoiceRecorder;
import com.ralvilin.doctor.task.upload.CommentUploadTask;
import com.ralvilin.doctor.utils.PermissionHelper;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionListActivity extends BaseActivity {
    private static Logger LOG = LoggerFactory.getLogger(QuestionListActivity.class);

    /**
     * Broadcast action that makes networkReceiver call refreshData, which redraws the screen from
     * the local database without a network request.
     */
    private static String ACTION_LOCAL_DATA = "action_local_data";

    /**
     * Broadcast action that makes networkReceiver call loadQuestionInfo, which fetches the thread
     * from the server again.
     */
    private static String ACTION_NETWORK_DATA = "action_network_data";

    /**
     * Starts as the bundle's "rsid" and parseData replaces it with the parsed video id.
     * sendComment refuses to upload while it is null or empty, and refreshData uses it to look up
     * the video row.
     */
    private String resource;

    /**
     * Key shared by the draft, answer and push-notification queries and by the detail request, so
     * all of them act on the same thread.
     */
    private String questionId;

    /**
     * Compared in updateRole with the current user's doctor id to detect the video's publisher.
     * parseData rebuilds it as doctorId_hospitalId from the video, so it keeps the same format as
     * that id.
     */
    private String videoDoctorAndHospitalId;

    /**
     * Compared in updateRole with the current user's doctor id to detect the asker. parseData
     * overwrites it with the question doctor's doctorAndHospitalId.
     */
    private String questionPersonId;

    /**
     * When true, a tap on the video header opens the player. Otherwise the tap only finishes this
     * activity.
     */
    private boolean jumpVideo = false;

    /**
     * One-shot flag: loadQuestionInfo shows the progress dialog only while it is true and then
     * clears it, so later reloads run without a dialog.
     */
    private boolean showLoading = false;

    /**
     * Static copy of the open question id, returned by getQuestionId. onDestroy sets it to "", and
     * playMusic plays nothing while it is null or empty.
     */
    private static String questionIdStatic;

    /**
     * Replaced by parseData with the server version and by refreshData with the stored row.
     * dataHandler and parseData read it, so it must be set before they run.
     */
    private Question2 question;

    private ContactRecord video;

    /**
     * Answers currently shown: stored answers plus placeholder answers for uploading and failed
     * drafts, sorted by creation time in refreshData.
     */
    private List<Answer2> answers;

    private CircleImageView doctorPic;

    private TextView doctorName;

    private TextView title;

    private TextView questionContent;

    private TextView askTime;

    private LinearLayout videoMsgLaout;

    private ImageView videoCupLogo;

    private TextView videoName;

    private ListView contentList;

    private ContentListAdapter adapter;

    /**
     * Profile of the signed-in doctor. Its doctor id decides the role in updateRole and fills the
     * author fields of locally built answers.
     */
    private DoctorInfo currentUser;

    private Button sendBut;

    private RelativeLayout voiceLayout;

    private ImageButton switchBut;

    private InputMethodManager imm;

    private EditText content;

    private LinearLayout sendLayout;

    private ImageButton switchVoiceBut;

    /**
     * True while the voice row is shown and the text row hidden, false while the text row is
     * shown. The switch buttons and updateRole flip it together with the row visibility.
     */
    private boolean textMode = true;

    private ImageButton voiceBut;
    private RelativeLayout voiceLocLayout;

    /**
     * Set by the voice button's touch listener and cleared by stopVoice. onTouchEvent runs its
     * recording logic only while this is set.
     */
    private boolean recording;

    private LinearLayout deleteLayout;
    private LinearLayout voiceLayout2;

    private LinearLayout loadingHint;
    private LinearLayout recordingHint;
    private LinearLayout tooShortHint;

    private VoiceRecorder voiceRecorder;

    private View recordPopup;

    private ImageView volumeImg;

    private TextView timerText;

    /**
     * Set while the too-short hint is showing, so the pending 300 ms task does not swap the
     * loading hint for the recording hint. The 500 ms task clears it.
     */
    private boolean voiceTooShort = false;

    // 1: ready to record, 2: recording
    private int recordState = 1;

    /**
     * Both times are in milliseconds. Elapsed seconds are their difference divided by 1000 and
     * truncated, so 1999 ms counts as 1 second.
     */
    private long recordStartTime;

    private long recordEndTime;

    /**
     * Recording file name built from the start time, e.g. a start of 12345 ms gives "12345.amr".
     * It is appended to voiceRecorder.cacheDir wherever the file is sent or deleted.
     */
    private String voiceFileName;

    /**
     * Handler bound to the thread that constructs the activity. It runs the hint delays and the
     * 200 ms amplitude polling.
     */
    private Handler handler = new Handler();

    /**
     * Created lazily by playMusic and released by stopMusic or stopPlayHandler, which then set it
     * back to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * True between the start of a playback attempt and its stop. A row tap checks it to stop the
     * current clip before starting another.
     */
    private boolean playing = false;

    /**
     * Fires every second during a recording to drive the countdown and the 60-second cutoff. It is
     * cancelled and set to null on release, cancel or timeout.
     */
    private Timer recordTimer;

    /**
     * Animated image of the row whose clip is playing. Its animation is stopped and its drawable
     * reset when playback ends or another row starts.
     */
    private ImageView playAnimImg;

    /**
     * Recording limit in seconds. recordTimerHandler counts down from it and recordTimeoutHandler
     * passes it as the clip length.
     */
    private int maxRecordSeconds = 60;

    private FileDownloader downloader;

    private KeyboardListenRelativeLayout keyboardLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_discovery_question_list;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Detaches child views from the container layouts and drops references to views, data and
     * helpers. The adapter and answer list are cleared before their references are dropped.
     */
    @Override
    protected void releaseResources() {
        if (keyboardLayout != null) {
            keyboardLayout.removeAllViews();
            keyboardLayout = null;
        }

        doctorPic = null;
        doctorName = null;
        title = null;
        questionContent = null;
        askTime = null;
        if (videoMsgLaout != null) {
            videoMsgLaout.removeAllViews();
            videoMsgLaout = null;
        }
        videoCupLogo = null;
        videoName = null;
        contentList = null;
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        question = null;
        video = null;
        if (answers != null) {
            answers.clear();
            answers = null;
        }
        imm = null;
        if (sendLayout != null) {
            sendLayout.removeAllViews();
            sendLayout = null;
        }
        content = null;
        sendBut = null;
        if (voiceLayout != null) {
            voiceLayout.removeAllViews();
            voiceLayout = null;
        }
        switchVoiceBut = null;
        switchBut = null;
        voiceRecorder = null;
        recordPopup = null;
        if (loadingHint != null) {
            loadingHint.removeAllViews();
            loadingHint = null;
        }
        if (recordingHint != null) {
            recordingHint.removeAllViews();
            recordingHint = null;
        }
        if (tooShortHint != null) {
            tooShortHint.removeAllViews();
            tooShortHint = null;
        }
        volumeImg = null;
        timerText = null;
        if (voiceLayout2 != null) {
            voiceLayout2.removeAllViews();
            voiceLayout2 = null;
        }
        if (deleteLayout != null) {
            deleteLayout.removeAllViews();
            deleteLayout = null;
        }
        voiceBut = null;
        if (voiceLocLayout != null) {
            voiceLocLayout.removeAllViews();
            voiceLocLayout = null;
        }
        handler = null;
        playAnimImg = null;
        recordTimer = null;
        downloader = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 99:
                    LOG.debug("Dialog closed.");
                    PermissionUtils.openPermissionDialog = false;
                    break;

                case 80:
                    LOG.debug("Send voice.");
                    // The dialog returns the same bundle keys that openSendDialog sent: "path" for
                    // the recording and "time" for its length in seconds.
                    Bundle b = data.getBundleExtra("data");
                    if (b != null) {
                        String voicePath = b.getString("path");
                        int timeLength = b.getInt("time");
                        LOG.debug("Voice path is {} and time length is {}.", voicePath, timeLength);
                        // A voice draft stores its length in seconds as text in content, e.g. "7";
                        // getView later parses it to size the bubble. The creation time in
                        // milliseconds also serves as the draft's lookup key in queryByCreateTime.
                        // The answer id stays empty until the upload returns one.
                        Draft draft = new Draft();
                        draft.setQuestionId(questionId).setAnswerId("").setDoctorAndHospitalId(videoDoctorAndHospitalId)
                                .setContent(String.valueOf(timeLength)).setCreateTime(String.valueOf(System.currentTimeMillis()))
                                .setLocalPath(voicePath).setState(Draft.STATE_PREPARING);
                        SessionManager.getDataManager().getDraftDao().insert(draft);
                        // Starts the upload before the refresh, so the new draft is already
                        // UPLOADING and refreshData shows it with a spinner.
                        uploadVoiceRecords();
                        refreshData();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        this.setActionBarTitle(getString(R.string.title_question_list));

        downloader = new FileDownloader();

        keyboardLayout = (KeyboardListenRelativeLayout) findViewById(R.id.rlPlayer);
        keyboardLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.OnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                // No action is taken on keyboard state changes.
            }
        });

        PermissionHelper.requestAudioPermission(this);

        doctorPic = (CircleImageView) findViewById(R.id.doctor);
        doctorName = (TextView) this.findViewById(R.id.txtName);
        title = (TextView) this.findViewById(R.id.txtDoctorTitle);
        questionContent = (TextView) this.findViewById(R.id.txtQuestion);
        askTime = (TextView) this.findViewById(R.id.txtTime);
        videoMsgLaout = (LinearLayout) findViewById(R.id.llVideoInfo);
        // Does nothing while no video has been loaded. With jumpVideo set it opens the player for
        // the linked video and closes this screen; otherwise it only closes this screen.
        videoMsgLaout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.debug("Jump to video.");
                if (video != null) {
                    LOG.debug("Video url is {} and status is {}.", video.getVideoUrl(), jumpVideo);
                    if (jumpVideo) {
                        if (video == null) {
                            Toast.makeText(QuestionListActivity.this, getString(R.string.tips_video_url_error), Toast.LENGTH_SHORT).show();
                        } else {
                            // The "doctorAndHospitalId" extra uses the same doctorId_hospitalId
                            // format as videoDoctorAndHospitalId.
                            Intent intent = new Intent(QuestionListActivity.this, SwitchScreenPlayerActivity.class)
                                    .setData(Uri.parse(video.getVideoUrl()))
                                    .putExtra("content_id", "sample_user")
                                    .putExtra("content_type", Util.TYPE_OTHER)
                                    .putExtra("provider", "sample_user")
                                    .putExtra("id", video.getVideoId())
                                    .putExtra("name", video.getName())
                                    .putExtra("doctor_info", video.getDoctorName() + "  " + video.getDoctorTitle())
                                    .putExtra("time", video.getCreateTime())
                                    .putExtra("number", video.getReadCount())
                                    .putExtra("doctorAndHospitalId", video.getDoctorId() + "_" + video.getHospitalId());
                            startActivity(intent);
                            QuestionListActivity.this.finish();
                        }
                    } else {
                        QuestionListActivity.this.finish();
                    }
                }
            }
        });
        videoCupLogo = (ImageView) findViewById(R.id.imgVideos);
        videoName = (TextView) findViewById(R.id.txtVideoName);
        adapter = new ContentListAdapter();
        contentList = (ListView) this.findViewById(R.id.lstItem);
        contentList.setAdapter(adapter);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sendLayout = (LinearLayout) findViewById(R.id.llSend);
        currentUser = SessionManager.getUserProfile(this);
        content = (EditText) findViewById(R.id.edtContent);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables sending only for text that is non-empty after trimming, e.g. "   "
                // leaves the button disabled. sendBut is assigned just below, and this watcher
                // only runs on later edits, so it is set by then.
                String content = QuestionListActivity.this.content.getText().toString();
                if (content == null || content.trim().length() == 0) {
                    sendBut.setEnabled(false);
                } else {
                    sendBut.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendBut = (Button) findViewById(R.id.btnSend);
        sendBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.debug("Send content.");
                // The draft gets an empty local path, which makes uploadVoiceRecords send it as
                // TEXT and makeAnswer label it TEXT.
                String c = QuestionListActivity.this.content.getText().toString();
                Draft draft = new Draft();
                draft.setQuestionId(questionId).setAnswerId("").setDoctorAndHospitalId(videoDoctorAndHospitalId)
                        .setContent(c).setCreateTime(String.valueOf(System.currentTimeMillis())).setLocalPath("")
                        .setState(Draft.STATE_PREPARING);
                SessionManager.getDataManager().getDraftDao().insert(draft);
                // Uploads every PREPARING draft of this question, not only the one just inserted.
                uploadVoiceRecords();
                //clear content and hide keyboard
                try {
                    Utils2.hideKeyboard(QuestionListActivity.this);
                    QuestionListActivity.this.content.setText("");
                } catch (Exception e) {
                    LOG.error("Exception", e);
                }
                refreshData();
            }
        });
        voiceLayout = (RelativeLayout) findViewById(R.id.rlBtnVoice);
        voiceLocLayout = (RelativeLayout) findViewById(R.id.rlBtnVoice);
        voiceBut = (ImageButton) findViewById(R.id.btnVoice);
        voiceBut.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only flags the press. The button is not clickable, so returning false lets the
                // press reach onTouchEvent, where the flag gates the recording logic.
                recording = true;

                return false;
            }
        });
        switchBut = (ImageButton) findViewById(R.id.btnSwitch);
        switchBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the text input row in place of the voice row. It only acts while textMode
                // is true.
                if (textMode) {
                    textMode = false;
                    sendLayout.requestFocus();
                    sendLayout.setVisibility(View.VISIBLE);
                    switchVoiceBut.setVisibility(View.VISIBLE);
                    voiceLayout.setVisibility(View.GONE);
                }

            }
        });
        switchVoiceBut = (ImageButton) findViewById(R.id.btnSwitchVoice);
        switchVoiceBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from the text row to the voice row. It only acts while textMode is
                // false.
                if (!textMode) {
                    textMode = true;
                    sendLayout.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.VISIBLE);
                }

            }
        });
        voiceRecorder = new VoiceRecorder();
        recordPopup = findViewById(R.id.rcChat_popup);
        voiceLayout2 = (LinearLayout) findViewById(R.id.llVoice);
        deleteLayout = (LinearLayout) findViewById(R.id.del_re);
        volumeImg = (ImageView) findViewById(R.id.volume);
        timerText = (TextView) findViewById(R.id.txtTimer);
        recordingHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
        loadingHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
        tooShortHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);

        Bundle bundle = this.getIntent().getBundleExtra("data");
        // onDestroy tries to unregister the receiver whether or not this branch ran, and it
        // catches the IllegalArgumentException raised when registration never happened.
        if (bundle != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("new_message_notify");
            intentFilter.addAction(ACTION_LOCAL_DATA);
            intentFilter.addAction(ACTION_NETWORK_DATA);
            registerReceiver(this.networkReceiver, intentFilter);

            resource = bundle.getString("rsid");
            LOG.debug("Resource id is {}.", resource);
            questionId = bundle.getString("questionId");
            questionIdStatic = bundle.getString("questionId");
            LOG.debug("Question id is {}.", questionId);
            videoDoctorAndHospitalId = bundle.getString("doctorAndHospitalId");
            questionPersonId = bundle.getString("questionPersonId");
            jumpVideo = bundle.getBoolean("isJumpVideo", false);
            showLoading = bundle.getBoolean("isJumpVideo", false);

            // Sets the input rows, renders the cached database state at once, then fetches fresh
            // data. dataHandler calls refreshData again when the fetch completes.
            this.updateRole();
            this.refreshData();
            loadQuestionInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopVoice();
        stopMusic();

        try {
            this.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            LOG.debug("Receiver was not registered.");
        }
        questionIdStatic = "";
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.stopMusic();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Audio recording permission is required for this screen
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                Toast.makeText(this, getString(R.string.permission_audio), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs on the main thread once uploadEnd has finished, to show the success toast and dismiss
     * any progress dialog.
     */
    private Handler commentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LOG.debug("Handler comment.");

            Toast.makeText(QuestionListActivity.this, QuestionListActivity.this.getString(R.string.tips_reply_success), Toast.LENGTH_SHORT).show();

            dismissProgressDialog();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null &&
                getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (!Environment.getExternalStorageDirectory().exists()) {
            Toast.makeText(this, getString(R.string.tips_not_sd_card), Toast.LENGTH_LONG).show();
            return false;
        }

        // Button and delete-area positions are read on every event because the layout can move,
        // for example when the keyboard is hidden.
        if (recording && voiceLocLayout != null) {
            //get voice voice button location
            int[] location = new int[2];
            voiceLocLayout.getLocationInWindow(location);

            int btn_rc_Y = location[1];
            int btn_rc_X = location[0];

            //get delete button location
            int[] del_location = new int[2];
            deleteLayout.getLocationInWindow(del_location);

            int del_Y = del_location[1];
            int del_X = del_location[0];

            if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {
                if (!Environment.getExternalStorageDirectory().exists()) {
                    Toast.makeText(this, getString(R.string.tips_not_sd_card), Toast.LENGTH_LONG).show();
                    return false;
                }
                // Accepts a press below the area's top edge and between its left and right edges.
                // With the area at x=100 and 200 wide, rawX 150 starts recording and rawX 320 does
                // not.
                if (event.getRawY() > btn_rc_Y && event.getRawX() > btn_rc_X && event.getRawX() < btn_rc_X + voiceLocLayout.getWidth()) {
                    recordPopup.setVisibility(View.VISIBLE);
                    //暂时不录音，显示加载图标
                    loadingHint.setVisibility(View.VISIBLE);
                    recordingHint.setVisibility(View.GONE);
                    tooShortHint.setVisibility(View.GONE);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!voiceTooShort) {
                                loadingHint.setVisibility(View.GONE);
                                recordingHint.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 300);

                    voiceLayout2.setVisibility(View.VISIBLE);
                    volumeImg.setVisibility(View.VISIBLE);
                    // The countdown text stays hidden until the last 10 seconds, when
                    // recordTimerHandler shows it in place of the volume icon.
                    timerText.setVisibility(View.INVISIBLE);

                    deleteLayout.setVisibility(View.GONE);

                    recordStartTime = System.currentTimeMillis();

                    voiceFileName = recordStartTime + ".amr";

                    startVoice(voiceFileName);

                    // Moving to state 2 makes further DOWN events ignored until an UP or the
                    // timeout resets it to 1.
                    recordState = 2;
                    voiceBut.setBackgroundResource(R.drawable.voice_check);

                    // Runs on the Timer's own thread, first at once and then every 1000 ms.
                    // Results go through Handlers so views are touched only on the main thread.
                    // After 57 s, t is 57 and the countdown shows 3; at t of 60 or more the timer
                    // cancels itself and triggers the timeout.
                    TimerTask recordTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            recordEndTime = System.currentTimeMillis();

                            int t = (int) ((recordEndTime - recordStartTime) / 1000);

                            if (t >= maxRecordSeconds) {
                                recordTimer.cancel();
                                recordTimer = null;

                                recordTimeoutHandler.sendEmptyMessage(0);
                            } else {
                                recordTimerHandler.sendEmptyMessage(t);
                            }
                        }
                    };

                    recordTimer = new Timer();
                    recordTimer.schedule(recordTimerTask, 0, 1000);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && recordState == 2) {
                // A release inside the full area, checked on both vertical bounds here, finishes
                // the clip. A release anywhere else cancels it.
                if (event.getRawY() > btn_rc_Y && event.getRawY() < btn_rc_Y + voiceLocLayout.getHeight()
                        && event.getRawX() > btn_rc_X && event.getRawX() < btn_rc_X + voiceLocLayout.getWidth()) {

                    recordingHint.setVisibility(View.GONE);

                    Timer timer = recordTimer;
                    if (timer != null) {
                        timer.cancel();
                    }
                    recordTimer = null;

                    voiceBut.setBackgroundResource(R.drawable.voice_normal);

                    stopVoice();

                    recordEndTime = System.currentTimeMillis();
                    recordState = 1;

                    // Elapsed time is truncated to whole seconds, so a release after 800 ms gives
                    // 0 and the clip is rejected as too short.
                    int time = (int) ((recordEndTime - recordStartTime) / 1000);

                    if (time < 1) {
                        voiceTooShort = true;

                        loadingHint.setVisibility(View.GONE);
                        recordingHint.setVisibility(View.GONE);
                        tooShortHint.setVisibility(View.VISIBLE);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tooShortHint.setVisibility(View.GONE);
                                recordPopup.setVisibility(View.GONE);
                                voiceTooShort = false;
                            }
                        }, 500);

                        // Deletes the rejected file at the same cacheDir-plus-name path that the
                        // recorder wrote to, so no unsent clip stays on disk.
                        File f = new File(voiceRecorder.cacheDir + voiceFileName);

                        if (f.exists()) {
                            f.delete();
                        }

                        // Returns without calling the superclass, so the rejected release is not
                        // handled any further.
                        return false;
                    } else {
                        recordPopup.setVisibility(View.GONE);

                        List<String> voiceList = new ArrayList<>();

                        voiceList.add(voiceRecorder.cacheDir + voiceFileName);

                        // The confirm dialog reports back through onActivityResult with code 80,
                        // where the clip becomes a draft.
                        openSendDialog(voiceList, time);
                    }
                } else {
                    // Release outside the area cancels: the timer and recorder stop, the state
                    // returns to 1 and the partial file is deleted, without any dialog.
                    recordPopup.setVisibility(View.GONE);
                    voiceLayout2.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.GONE);

                    Timer timer = recordTimer;
                    if (timer != null) {
                        timer.cancel();
                    }
                    recordTimer = null;

                    voiceBut.setBackgroundResource(R.drawable.voice_normal);
                    stopVoice();

                    recordState = 1;

                    File f = new File(voiceRecorder.cacheDir + voiceFileName);

                    if (f.exists()) {
                        f.delete();
                    }
                }
            }

            // Runs for every event, including moves. While recording with the finger outside the
            // button area, the delete panel replaces the voice panel to signal that a release will
            // cancel.
            if ((event.getRawY() > btn_rc_Y && event.getRawY() < btn_rc_Y + voiceLocLayout.getHeight()
                    && event.getRawX() > btn_rc_X && event.getRawX() < btn_rc_X + voiceLocLayout.getWidth())
                    || recordState != 2) {

                voiceLayout2.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.GONE);

            } else {
                voiceLayout2.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.VISIBLE);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Sends only the first path, together with the length in seconds, to the confirm dialog. A
     * null or empty list opens nothing.
     */
    private void openSendDialog(List<String> list, int timeLength) {
        LOG.debug("Open send confirm windows.");

        if (list != null && list.size() > 0) {
            String path = list.get(0);

            Bundle bundle = new Bundle();
            bundle.putString("path", path);
            bundle.putInt("time", timeLength);

            Intent intent = new Intent(QuestionListActivity.this, SendConfirmDialogActivity.class);
            intent.putExtra("data", bundle);
            startActivityForResult(intent, 80);
        }
    }

    /**
     * Runs on loadQuestionInfo's worker thread and only builds models from the "question", "video"
     * and "answers" objects. Database writes and view updates are left to dataHandler on the main
     * thread. Any exception thrown here reaches the catch in loadQuestionInfo.
     */
    private void parseData(JSONObject obj) {
        LOG.debug("Parse Data.");

        if (obj != null) {
            JSONObject questionMap = obj.optJSONObject("question");
            JSONObject videoMap = obj.optJSONObject("video");
            JSONArray answersMap = obj.optJSONArray("answers");

            if (questionMap != null) {
                question = new Question2();
                JSONObject doctor = questionMap.optJSONObject("doctor");
                JSONObject hospital = doctor.optJSONObject("hospital");
                question.setId(questionMap.optString("id")).setContent(questionMap.optString("content"))
                        .setDoctorId(doctor.optString("id")).setDoctorName(doctor.optString("name"))
                        .setIconUrl(doctor.optString("iconurl")).setInfo(doctor.optString("info"))
                        .setTitle(doctor.optString("title")).setHospitalId(hospital.optString("id"))
                        .setHospitalName(hospital.optString("name")).setDoctorAndHospitalId(doctor.optString("doctorAndHospitalId"))
                        .setCreationTime(questionMap.optLong("creationTime")).setMediaType(questionMap.optString("mediaType"))
                        .setSubCount(questionMap.optInt("subCount"));
                // Takes the asker id from the server, so updateRole compares the current user with
                // the parsed value rather than the bundle's.
                questionPersonId = question.getDoctorAndHospitalId();
            }

            if (videoMap != null) {
                video = new ContactRecord();
                JSONObject doctor = videoMap.optJSONObject("doctor");
                JSONObject hospital = doctor.optJSONObject("hospital");
                video.setVideoId(videoMap.optString("id")).setName(videoMap.optString("name"))
                        .setVideoUrl(videoMap.optString("rsurl")).setCreateTime(videoMap.optLong("createTime") * 1L)
                        .setIconUrl(videoMap.optString("iconurl")).setReadCount(videoMap.optInt("readCount"))
                        .setDoctorId(doctor.optString("id")).setDoctorName(doctor.optString("name"))
                        .setDoctorIcon(doctor.optString("iconurl")).setDoctorTitle(doctor.optString("title"))
                        .setHospitalId(hospital.optString("id")).setHospitalName(hospital.optString("name"))
                        .setDepts(doctor.optString("depts")).setDoctorPhone(doctor.optString("phone"));
                // Adopts the video id as the resource, which allows sendComment to upload and lets
                // refreshData find the video row.
                resource = video.getVideoId();
                question.setRsId(resource);

                // Doctor "12" at hospital "34" gives "12_34", the same form as the current user's
                // doctor id that updateRole compares with.
                videoDoctorAndHospitalId = video.getDoctorId() + "_" + video.getHospitalId();
            }

            if (answersMap != null) {
                answers = new ArrayList<>();

                for (int j = 0; j < answersMap.length(); j++) {
                    JSONObject answerMap = answersMap.optJSONObject(j);
                    if (answerMap != null) {
                        JSONObject doctor = answerMap.optJSONObject("doctor");
                        JSONObject hospital = doctor.optJSONObject("hospital");
                        Answer2 answer = new Answer2();
                        answer.setId(answerMap.optString("id")).setQuestionId(question.getId())
                                .setContent(answerMap.optString("content")).setDoctorId(doctor.optString("id"))
                                .setDoctorName(doctor.optString("name")).setIconUrl(doctor.optString("iconurl"))
                                .setInfo(doctor.optString("info")).setTitle(doctor.optString("title"))
                                .setHospitalId(hospital.optString("id")).setHospitalName(hospital.optString("name"))
                                .setDoctorAndHospitalId(doctor.optString("doctorAndHospitalId")).setCreationTime(answerMap.optLong("creationTime"))
                                .setMediaType(answerMap.optString("mediaType")).setMediaUrl(answerMap.optString("mediaUrl"))
                                .setSubCount(answerMap.optInt("subCount"));
                        answers.add(answer);
                    }
                }

                question.setAnswers(answers);
            }

            // Moves to the main thread for persistence and rendering.
            dataHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Upserts each parsed answer, the question and the video into the database, keyed by their
     * ids. It then dismisses the progress dialog and re-renders through refreshData. Errors are
     * only logged, so the screen still shows whatever the database held before.
     */
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LOG.debug("Handler data.");

            try {
                List<Answer2> aList = question.getAnswers();
                if (aList != null) {
                    for (Answer2 answer : aList) {
                        List<Answer2> list = SessionManager.getDataManager().getAnswerDao().queryById(answer.getId());
                        if (list.size() == 0) {
                            SessionManager.getDataManager().getAnswerDao().insert(answer);
                        } else {
                            Answer2 orig = list.get(0);

                            // Parsed answers carry no local path, so the stored one is copied over
                            // before the update. Otherwise the cached audio path saved by
                            // downloadVoice would be lost.
                            answer.setLocalPath(orig.getLocalPath());

                            SessionManager.getDataManager().getAnswerDao().update(answer);
                        }
                    }
                }

                List<Question2> qList = SessionManager.getDataManager().getQuestionDao().queryById(question.getId());
                if (qList.size() == 0) {
                    SessionManager.getDataManager().getQuestionDao().insert(question);
                } else {
                    Question2 orig = qList.get(0);

                    question.setLocalPath(orig.getLocalPath());

                    SessionManager.getDataManager().getQuestionDao().update(question);
                }

                List<ContactRecord> cList = SessionManager.getDataManager().getContactRecordDao().queryById(video.getVideoId());
                if (cList.size() == 0) {
                    SessionManager.getDataManager().getContactRecordDao().insert(video);
                } else {
                    SessionManager.getDataManager().getContactRecordDao().update(video);
                }
            } catch (Exception e) {
                LOG.error("Exception", e);
            }

            dismissProgressDialog();

            refreshData();
        }
    };

    /**
     * Handles the 60-second cutoff like a release inside the button: recording stops, the state
     * returns to 1 and the confirm dialog opens with maxRecordSeconds as the length.
     */
    private Handler recordTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            recordingHint.setVisibility(View.GONE);

            stopVoice();

            recordState = 1;

            recordPopup.setVisibility(View.GONE);

            List<String> voiceList = new ArrayList<>();

            voiceList.add(voiceRecorder.cacheDir + voiceFileName);

            openSendDialog(voiceList, maxRecordSeconds);
        }
    };

    /**
     * Ends playback on the main thread. It is posted when a clip completes, when playMusic fails,
     * and when a download yields no path. It stops the row animation, restores the static drawable
     * and releases the player.
     */
    private Handler stopPlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LOG.debug("Handler stop animation.");

            if (playAnimImg != null) {
                ((AnimationDrawable) playAnimImg.getBackground()).stop();
                playAnimImg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
            }

            try {
                playing = false;

                if (mediaPlayer != null) {
                    mediaPlayer.stop();

                    mediaPlayer.reset();

                    mediaPlayer.release();
                }

                mediaPlayer = null;
            } catch (Exception e) {
                LOG.error("Exception", e);
            }
        }
    };

    /**
     * msg.what carries the elapsed seconds from the timer task, and the text shows the seconds
     * left. At t of 50 it shows 10, and from then on the countdown replaces the volume icon.
     */
    private Handler recordTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int t = msg.what;
            timerText.setText(String.valueOf(maxRecordSeconds - t));

            if ((maxRecordSeconds - t) <= 10) {
                volumeImg.setVisibility(View.INVISIBLE);
                timerText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Polls the recorder level every 200 ms by re-posting itself. stopVoice removes it so polling
     * ends with the recording.
     */
    private Runnable amplitudeRunnable = new Runnable() {
        @Override
        public void run() {
            double ratio = voiceRecorder.getVolume();

            setVolumeIcon(ratio);

            handler.postDelayed(amplitudeRunnable, 200);
        }
    };

    /**
     * Truncates the level to an int: 0 to 2 give amp1, 3 to 5 give amp2 to amp4, and anything
     * else, negatives included, gives amp5. For example 3.9 becomes 3 and shows amp2.
     */
    private void setVolumeIcon(double ratio) {
        int r = (int) ratio;

        switch (r) {
            case 0:
            case 1:
            case 2:
                volumeImg.setImageResource(R.drawable.amp1);
                break;

            case 3:
                volumeImg.setImageResource(R.drawable.amp2);
                break;

            case 4:
                volumeImg.setImageResource(R.drawable.amp3);
                break;

            case 5:
                volumeImg.setImageResource(R.drawable.amp4);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                volumeImg.setImageResource(R.drawable.amp5);
                break;
        }
    }

    /**
     * Called from a row's worker thread, because prepare() blocks while it reads the file. It
     * plays only a non-empty path, and only while questionIdStatic is non-empty, which onDestroy
     * ends. A failure posts stopPlayHandler so the row animation still stops.
     */
    private void playMusic(String path) {
        LOG.debug("Play music.Path is {}.", path);

        if (path != null && path.length() != 0) {
            if (questionIdStatic != null && questionIdStatic.length() != 0) {
                playing = true;

                try {
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }

                    // The player is reused across clips, so any current clip is stopped and the
                    // player reset before a new source is set.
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
                            LOG.debug("Play completion.");

                            stopPlayHandler.sendEmptyMessage(0);
                        }
                    });
                } catch (Exception e) {
                    LOG.error("Exception", e);

                    stopPlayHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Starts recording to the given file name in the recorder's cache directory and schedules the
     * first level poll 200 ms later.
     */
    private void startVoice(String fileName) {
        LOG.debug("Start voice.");

        voiceRecorder.start(fileName);

        handler.postDelayed(amplitudeRunnable, 200);
    }

    /**
     * Removes the level polling before stopping the recorder, so no poll reads a stopped recorder.
     * Clearing recording makes onTouchEvent ignore touches until the next press on the voice
     * button. Exceptions are logged so cleanup in onDestroy can continue.
     */
    private void stopVoice() {
        LOG.debug("Stop voice.");

        try {
            handler.removeCallbacks(amplitudeRunnable);

            voiceRecorder.stop();
            volumeImg.setImageResource(R.drawable.amp1);

            recording = false;
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }

    /**
     * draftId is the draft's creation-time string, used to find the draft again in each callback.
     * Without a resource id it marks the draft failed, refreshes, and reloads the thread, which
     * can supply the id for a later resend. Otherwise it uploads through CommentUploadTask with
     * "rsid", "parentId", "content" and "type" and three callback Handlers.
     */
    private void sendComment(final String draftId, final String content, final String contentType, final String path) {
        LOG.debug("Comment.");

        if (resource == null || resource.length() == 0) {
            Toast.makeText(this, getString(R.string.tips_question_commit_error), Toast.LENGTH_SHORT).show();
            try {
                List<Draft> list = SessionManager.getDataManager().getDraftDao().queryByCreateTime(draftId);
                if (list.size() > 0) {
                    Draft draft = list.get(0);
                    draft.setState(Draft.STATE_FAILED);
                    SessionManager.getDataManager().getDraftDao().update(draft);
                }

                sendBroadcast(new Intent(ACTION_LOCAL_DATA));
            } catch (Exception e) {
                LOG.error("Exception", e);
            }

            loadQuestionInfo();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("rsid", resource);
            params.put("parentId", questionId);
            params.put("content", content);
            params.put("type", contentType);

            Handler uploadProgress = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        LOG.debug("开始上传: {}.", bundle.getString("progress"));
                    }
                }
            };

            // On success the draft records the returned answer id (empty if none came back) and
            // becomes SUCCESSFULLY. A local Answer2 is inserted so the reply shows before the
            // refetch; it keeps the local path, so a voice reply plays without a download. Then
            // the toast runs, the screen redraws from the database and the thread is reloaded.
            Handler uploadEnd = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    LOG.debug("Upload end.");

                    Bundle bundle = msg.getData();
                    String id = "";
                    if (bundle != null) {
                        id = bundle.getString("id", "");
                    }

                    LOG.debug("Upload success.Answer id is {}.", id);
                    try {
                        List<Draft> list = SessionManager.getDataManager().getDraftDao().queryByCreateTime(draftId);
                        if (list.size() > 0) {
                            Draft draft = list.get(0);
                            draft.setAnswerId(id).setState(Draft.STATE_SUCCESSFULLY);
                            SessionManager.getDataManager().getDraftDao().update(draft);

                            Answer2 answer = new Answer2();
                            // Expects the current user's doctor id in the form doctor_hospital and
                            // keeps the part before the underscore, e.g. "12_34" gives "12".
                            answer.setId(id).setQuestionId(questionId).setContent(draft.getContent())
                                    .setDoctorId(currentUser.getDoctorId()
                                            .substring(0, currentUser.getDoctorId().indexOf("_")))
                                    .setDoctorName(currentUser.getDoctorName()).setIconUrl(currentUser.getAvatarUrl())
                                    .setInfo(currentUser.getInfo()).setTitle(currentUser.getTitle())
                                    .setHospitalId(currentUser.getHospitalId()).setHospitalName(currentUser.getHospitalName())
                                    .setDoctorAndHospitalId(currentUser.getDoctorId()).setCreationTime(Long.parseLong(draft.getCreateTime()))
                                    .setMediaType(contentType).setMediaUrl("").setLocalPath(path).setSubCount(0);
                            SessionManager.getDataManager().getAnswerDao().insert(answer);
                        }

                        commentHandler.sendEmptyMessage(0);

                        sendBroadcast(new Intent(ACTION_LOCAL_DATA));

                        sendBroadcast(new Intent(ACTION_NETWORK_DATA));
                    } catch (Exception e) {
                        LOG.error("Exception", e);
                    }
                }
            };

            // msg.what carries the upload status. When the network is down, 1003 goes to
            // messageHandler as well. The draft is always marked FAILED so its row shows the
            // resend icon, and every non-zero status is forwarded to messageHandler.
            Handler uploadError = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    LOG.error("Upload error.Status is {}.", msg.what);

                    try {
                        if (!KyUtils.networkStatusOK(QuestionListActivity.this)) {
                            LOG.error("Http network error.");

                            messageHandler.sendEmptyMessage(1003);
                        }

                        List<Draft> list = SessionManager.getDataManager().getDraftDao().queryByCreateTime(draftId);
                        if (list.size() > 0) {
                            Draft item = list.get(0);
                            item.setState(Draft.STATE_FAILED);
                            SessionManager.getDataManager().getDraftDao().update(item);

                        }

                        //check application version
                        if (msg.what == 4001) {
                            LOG.debug("Click update application.");
                            messageHandler.sendEmptyMessage(4001);
                        } else if (msg.what != 0) {
                            messageHandler.sendEmptyMessage(msg.what);
                        }

                        sendBroadcast(new Intent(ACTION_LOCAL_DATA));
                    } catch (Exception e) {
                        LOG.error("Exception", e);
                    }
                }
            };

            // A text reply passes a null path, so the task receives an empty file list.
            List<String> paths = new ArrayList<>();
            if (path != null) {
                paths.add(path);
            }

            CommentUploadTask commentTask = new CommentUploadTask(paths, uploadProgress, uploadEnd, uploadError, params);
            commentTask.execute();
        }
    }

    /**
     * Registered in onCreate for three actions. "new_message_notify" and ACTION_NETWORK_DATA
     * reload from the server, and ACTION_LOCAL_DATA only redraws from the database.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("On receive.Action is {}.", intent.getAction());
            String action = intent.getAction();
            if (action.equals("new_message_notify")) {
                QuestionListActivity.this.loadQuestionInfo();
            } else if (action.equals(ACTION_LOCAL_DATA)) {
                QuestionListActivity.this.refreshData();
            } else if (action.equals(ACTION_NETWORK_DATA)) {
                QuestionListActivity.this.loadQuestionInfo();
            }
        }
    };

    /**
     * A null or empty URL shows the default head drawable. Otherwise Glide loads the image with
     * full disk caching. Both listener methods return false, so Glide still sets the image or its
     * error state itself.
     */
    private void loadIcon(ImageView img, String logo) {
        LOG.debug("Load icon url is {}.", logo);
        try {
            if (logo == null || logo.length() == 0) {
                img.setImageResource(R.drawable.head);
            } else {
                Glide.with(this)
                        .load(logo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(
                                    GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableThumbnailImageViewTarget,
                                    boolean b, boolean b1) {
                                LOG.debug("Glide load success.");
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableThumbnailImageViewTarget, boolean b) {
                                LOG.error("Glide load error.", e);
                                return false;
                            }
                        })
                        .into(img);
            }
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }

    /**
     * Builds the placeholder row shown for an UPLOADING or FAILED draft. A non-empty local path
     * makes it AUDIO, otherwise TEXT. Its creation time is the draft's creation time, which
     * getView uses to find the draft again. It is marked local so getView shows the upload state.
     */
    private Answer2 makeAnswer(Draft draft) {
        LOG.debug("Make answer entity.");

        String type = ((draft.getLocalPath().length() > 0) ? "AUDIO" : "TEXT");
        Answer2 answer = new Answer2();
        // The answer id is the draft's answer id, still empty before a successful upload. The
        // doctor id uses the same doctor_hospital split as in sendComment.
        answer.setId(draft.getAnswerId()).setQuestionId(questionId).setContent(draft.getContent())
                .setDoctorId(currentUser.getDoctorId().substring(0, currentUser.getDoctorId().indexOf("_")))
                .setDoctorName(currentUser.getDoctorName())
                .setIconUrl(currentUser.getAvatarUrl()).setInfo(currentUser.getInfo())
                .setTitle(currentUser.getTitle()).setHospitalId(currentUser
                .getHospitalId()).setHospitalName(currentUser.getHospitalName())
                .setDoctorAndHospitalId(currentUser.getDoctorId()).setCreationTime(Long.parseLong(draft.getCreateTime()))
                .setMediaType(type).setMediaUrl("").setLocalPath(draft.getLocalPath()).setSubCount(0)
                .setLocal(true);

        return answer;
    }

    /**
     * Set once updateRole has chosen a role, so refreshData stops calling updateRole. It stays
     * false while either id is missing, so a later refresh retries.
     */
    private boolean loaded = false;

    /**
     * Picks which input row the viewer gets. The video publisher gets the voice row, the asker
     * gets only the text row, and anyone else gets neither. It decides only when a role was
     * already chosen or both ids are non-empty; otherwise it hides both rows and leaves loaded
     * false. With a user id of "12_34": a video id of "12_34" selects the voice row, and a video
     * id of "56_78" with a question id of "12_34" selects the text row.
     */
    private void updateRole() {
        try {
            if (loaded || !(videoDoctorAndHospitalId == null || videoDoctorAndHospitalId.length() == 0
                    || questionPersonId == null || questionPersonId.length() == 0)) {
                if (currentUser != null && videoDoctorAndHospitalId != null
                        && videoDoctorAndHospitalId.equals(currentUser.getDoctorId())) {
                    LOG.debug("Video is my release.");
                    sendLayout.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.VISIBLE);
                    textMode = true;
                } else if (currentUser != null && questionPersonId != null
                        && questionPersonId.equals(currentUser.getDoctorId())) {
                    LOG.debug("Question is my release.");
                    sendLayout.requestFocus();
                    sendLayout.setVisibility(View.VISIBLE);
                    // The asker cannot switch to voice, because the switch button is hidden.
                    switchVoiceBut.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.GONE);
                    textMode = false;
                } else {
                    LOG.debug("I am road person.");
                    sendLayout.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.GONE);
                }
                loaded = true;
            } else {
                LOG.debug("Switch id is null.");
                loaded = false;
                sendLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }

    /**
     * Sends every PREPARING draft of this question, text as well as audio: an empty local path
     * means TEXT. Each draft is saved as UPLOADING before its send starts, so a second call, for
     * example from a quick double send, no longer selects it.
     */
    private void uploadVoiceRecords() {
        LOG.debug("Find voice record.");

        List<Draft> dList = SessionManager.getDataManager().getDraftDao().queryByQuestionIdAndState(questionId, Draft.STATE_PREPARING);
        LOG.debug("Prepare upload voices list size is {}.", dList.size());

        for (Draft draft : dList) {
            LOG.debug("Upload local path is {}.", draft.getLocalPath());
            draft.setState(Draft.STATE_UPLOADING);

            SessionManager.getDataManager().getDraftDao().update(draft);

            if (draft.getLocalPath().length() > 0) {
                sendComment(draft.getCreateTime(), draft.getContent(), "AUDIO", draft.getLocalPath());
            } else {
                sendComment(draft.getCreateTime(), draft.getContent(), "TEXT", null);
            }
        }
    }

    /**
     * Shows the loading dialog on the first call only. The request runs on a new thread and passes
     * "questionId" as its only parameter. A code of 0 hands "data" to parseData, any other code
     * posts 2007, and a parsing exception posts 1002. A null response ends the work here.
     */
    private void loadQuestionInfo() {
        LOG.debug("Get question information.");

        if (showLoading) {
            showProgressDialog(getString(R.string.load_tips_loading_data));
            showLoading = false;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("questionId", questionId);

                JSONObject obj = HttpRequester.requestJson(QuestionListActivity.this, "get",
                        "https://api.example/app/resource/qanda/detail", params, messageHandler);
                if (obj != null) {
                    try {
                        int code = obj.getInt("code");
                        LOG.debug("Get information result code is {}.", code);

                        if (code == 0) {
                            QuestionListActivity.this.parseData(obj.optJSONObject("data"));
                        } else {
                            messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (Exception e) {
                        LOG.error("Get information JSON error.", e);

                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Redraws everything from the database on the main thread. It first marks this question's
     * "MEDIAS_QANDA" notifications as read. The header and list are filled only when the question
     * row exists.
     */
    private void refreshData() {
        LOG.debug("Refresh data.");

        if (!loaded) {
            this.updateRole();
        }

        List<PushNotify> msgs = SessionManager.getDataManager().getPushNotifyDao().queryByIdAndType(questionId, "MEDIAS_QANDA");
        for (PushNotify msg : msgs) {
            // mark the notification as read
            msg.state = 1;
            SessionManager.getDataManager().getPushNotifyDao().update(msg);
        }

        try {
            List<Question2> qList = SessionManager.getDataManager().getQuestionDao().queryById(questionId);
            // The video row is looked up by resource, so the header shows the video only after
            // resource holds a stored video id.
            List<ContactRecord> cList = SessionManager.getDataManager().getContactRecordDao().queryById(resource);

            if (qList.size() > 0) {
                question = qList.get(0);
                doctorPic.setCustomName(question.getDoctorName(), question.getIconUrl());
                loadIcon(doctorPic, question.getIconUrl());
                doctorName.setText(question.getDoctorName());
                title.setText(question.getTitle());

                questionContent.setText(question.getContent());

                if (cList.size() > 0) {
                    video = cList.get(0);
                    loadIcon(videoCupLogo, video.getIconUrl());
                    videoName.setText(video.getName());
                }

                askTime.setText(TimeFormatter.formatRelativeDate(this, String.valueOf(question.getCreationTime())));

                adapter.clear();

                // Stored answers come first, then UPLOADING drafts, then FAILED drafts. PREPARING
                // drafts get no placeholder, and successful ones appear through the answer row
                // that uploadEnd inserts.
                answers = SessionManager.getDataManager().getAnswerDao().queryByQuestionId(questionId);

                List<Draft> dList = SessionManager.getDataManager().getDraftDao().queryByQuestionIdAndState(questionId, Draft.STATE_UPLOADING);
                for (Draft draft : dList) {
                    answers.add(makeAnswer(draft));
                }

                dList = SessionManager.getDataManager().getDraftDao().queryByQuestionIdAndState(questionId, Draft.STATE_FAILED);
                for (Draft draft : dList) {
                    answers.add(makeAnswer(draft));
                }

                // Sorting by creation time mixes drafts in among server answers. Collections.sort
                // is stable, so answers with equal times keep the order in which they were added.
                Collections.sort(answers, new AnswerTimeComparator());

                for (Answer2 a : answers) {
                    adapter.addItem(a);
                }

                adapter.notifyDataSetChanged();
                // Scrolls to the last row, the newest answer after the ascending sort.
                contentList.setSelection(adapter.getCount() - 1);

                if (answers.size() > 0) {
                    QuestionListActivity.this.setActionBarTitle(String.format(
                            QuestionListActivity.this.getString(R.string.title_question_list_count),
                            answers.size()));
                }
            }
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }

    /**
     * Stops the animation and the clip only while something is playing, but releases the player
     * whenever one exists. Afterwards mediaPlayer is always null.
     */
    private void stopMusic() {
        LOG.debug("Stop music.");

        try {
            playing = false;

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (playAnimImg != null) {
                    ((AnimationDrawable) playAnimImg.getBackground()).stop();
                    playAnimImg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
                }

                mediaPlayer.stop();

                mediaPlayer.reset();
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = null;
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }

    /**
     * Returns the question id of the last instance opened with a data bundle, or "" before any or
     * after onDestroy. A null value is replaced by "" first.
     */
    public static String getQuestionId() {
        if (questionIdStatic == null) {
            questionIdStatic = "";
        }
        return questionIdStatic;
    }

    /**
     * Orders answers by creation time, oldest first, and returns 0 for equal times, e.g. times 5
     * and 9 compare as -1.
     */
    class AnswerTimeComparator implements Comparator {
        public int compare(Object o1, Object o2) {  //实现接口中的方法
            Answer2 a1 = (Answer2) o1;
            Answer2 a2 = (Answer2) o2;
            int value = 0;

            if (a1.getCreationTime() > a2.getCreationTime()) {
                value = 1;
            } else if (a1.getCreationTime() < a2.getCreationTime()) {
                value = -1;
            }

            return value;
        }
    }

    /**
     * Keeps its own list of answers, which refreshData fills with clear and addItem before calling
     * notifyDataSetChanged.
     */
    private class ContentListAdapter extends BaseAdapter {

        private ArrayList<Answer2> items = new ArrayList<Answer2>();
        private LayoutInflater inflater = getLayoutInflater();

        public void clear() {
            items.clear();
        }

        public void addItem(Answer2 item) {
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
            // A row's id is simply its position.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            if (view == null) {
                view = inflater.inflate(R.layout.ml_discovery_video_question_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.itemLayout = (RelativeLayout) view.findViewById(R.id.rlItem);
                viewHolder.avatar = (CircleImageView) view.findViewById(R.id.subDoctor);
                viewHolder.subNameText = (TextView) view.findViewById(R.id.txtSubName);
                viewHolder.subTitleText = (TextView) view.findViewById(R.id.txtSubTitle);
                viewHolder.subQuestionText = (TextView) view.findViewById(R.id.txtSubQuestion);
                viewHolder.subTimeText = (TextView) view.findViewById(R.id.txtSubTime);
                viewHolder.bottomText = (TextView) view.findViewById(R.id.txtBottom);
                viewHolder.listenVoiceLayout = (LinearLayout) view.findViewById(R.id.llListenVoice);
                viewHolder.voiceLengthLayout = (LinearLayout) view.findViewById(R.id.llVoiceLength);
                viewHolder.voiceAnimImage = (ImageView) view.findViewById(R.id.imgAnimVoice);
                viewHolder.timeLengthText = (TextView) view.findViewById(R.id.txtTimeLength);
                viewHolder.resendImage = (ImageView) view.findViewById(R.id.imgResend);
                viewHolder.uploadProgress = (ProgressBar) view.findViewById(R.id.pbUpload);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final ViewHolder itemHolder = viewHolder;

            final Answer2 answer = items.get(i);

            itemHolder.avatar.setCustomName(answer.getDoctorName(), answer.getIconUrl());
            loadIcon(itemHolder.avatar, answer.getIconUrl());
            itemHolder.subNameText.setText(answer.getDoctorName());
            itemHolder.subTitleText.setText(answer.getTitle());

            if (answer.isLocal()) {
                // A local row finds its draft by creation time. An UPLOADING draft shows the
                // spinner and a FAILED one the resend icon; any other state, or no draft, shows
                // neither.
                List<Draft> list = SessionManager.getDataManager().getDraftDao().queryByCreateTime(String.valueOf(answer.getCreationTime()));
                if (list.size() > 0) {
                    final Draft draft = list.get(0);
                    if (Draft.STATE_UPLOADING.equals(draft.getState())) {
                        itemHolder.uploadProgress.setVisibility(View.VISIBLE);
                        itemHolder.resendImage.setVisibility(View.GONE);
                    } else if (Draft.STATE_FAILED.equals(draft.getState())) {
                        itemHolder.resendImage.setVisibility(View.VISIBLE);
                        itemHolder.uploadProgress.setVisibility(View.GONE);
                    } else {
                        itemHolder.uploadProgress.setVisibility(View.GONE);
                        itemHolder.resendImage.setVisibility(View.GONE);
                    }

                    // Resend returns the draft to PREPARING and runs uploadVoiceRecords. It shows
                    // the spinner at once, before any refresh redraws the row.
                    itemHolder.resendImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            draft.setState(Draft.STATE_PREPARING);
                            SessionManager.getDataManager().getDraftDao().update(draft);
                            uploadVoiceRecords();
                            itemHolder.uploadProgress.setVisibility(View.VISIBLE);
                            itemHolder.resendImage.setVisibility(View.GONE);
                        }
                    });
                } else {
                    itemHolder.uploadProgress.setVisibility(View.GONE);
                    itemHolder.resendImage.setVisibility(View.GONE);
                }
            } else {
                itemHolder.uploadProgress.setVisibility(View.GONE);
                itemHolder.resendImage.setVisibility(View.GONE);
            }

            if ("TEXT".equals(answer.getMediaType())) {
                itemHolder.subQuestionText.setText(answer.getContent());
                itemHolder.subQuestionText.setVisibility(View.VISIBLE);
                itemHolder.listenVoiceLayout.setVisibility(View.GONE);
                // A text row drops any play listener left from an audio row that used this view
                // before.
                itemHolder.itemLayout.setOnClickListener(null);
            } else if ("AUDIO".equals(answer.getMediaType())) {
                itemHolder.subQuestionText.setVisibility(View.GONE);
                itemHolder.listenVoiceLayout.setVisibility(View.VISIBLE);
                // content holds the clip length in seconds, e.g. "7" is shown as 7''.
                itemHolder.timeLengthText.setText(answer.getContent() + "''");

                // Created on the main thread in getView, so the worker thread can change the
                // spinner through it: what 0 shows it, anything else hides it.
                final Handler progressHandler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        if (msg.what == 0) {
                            itemHolder.uploadProgress.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.uploadProgress.setVisibility(View.GONE);
                        }
                    }
                };

                // Stops any playing clip and the previous row's animation, starts this row's
                // animation, then loads and plays on a worker thread. A local file that exists
                // plays at once; otherwise the clip is downloaded first.
                itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (playing) {
                            stopMusic();
                        }

                        if (playAnimImg != null) {
                            ((AnimationDrawable) playAnimImg.getBackground()).stop();
                            playAnimImg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));

                            itemHolder.uploadProgress.setVisibility(View.GONE);
                        }

                        playAnimImg = itemHolder.voiceAnimImage;

                        ((AnimationDrawable) playAnimImg.getBackground()).start();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (answer.getLocalPath() != null && answer.getLocalPath().length() > 0) {
                                    File file = new File(answer.getLocalPath());

                                    if (file.exists()) {
                                        playMusic(answer.getLocalPath());
                                    } else {
                                        progressHandler.sendEmptyMessage(0);

                                        // The downloaded path is kept on the row's answer, so the
                                        // next tap finds the file without downloading again.
                                        String path = downloadVoice(answer.getId(), answer.getMediaUrl());

                                        answer.setLocalPath(path);

                                        // The spinner is hidden after a download unless
                                        // downloadVoice returned the status-2 marker "2".
                                        if (!"2".equals(path)) {
                                            progressHandler.sendEmptyMessage(1);
                                        }

                                        // A null or empty path means the download failed, so
                                        // stopPlayHandler ends the animation without playback.
                                        if (path != null && path.length() > 0) {
                                            playMusic(path);
                                        } else {
                                            stopPlayHandler.sendEmptyMessage(0);
                                        }
                                    }
                                } else {
                                    // A row with no local path at all takes the same
                                    // download-then-play path.
                                    progressHandler.sendEmptyMessage(0);

                                    String path = downloadVoice(answer.getId(), answer.getMediaUrl());

                                    answer.setLocalPath(path);

                                    if (!"2".equals(path)) {
                                        progressHandler.sendEmptyMessage(1);
                                    }

                                    if (path != null && path.length() > 0) {
                                        playMusic(path);
                                    } else {
                                        stopPlayHandler.sendEmptyMessage(0);
                                    }
                                }
                            }
                        }).start();
                    }
                });

                ViewGroup.LayoutParams layoutParams = itemHolder.voiceLengthLayout.getLayoutParams();
                // The width grows with length: 70 dp up to 5 s, plus 10 dp per second from 6 to 10
                // s, plus 50 and then 5 per second from 11 to 20 s, plus 100 and then 2 per second
                // beyond. So 8 s gives 100 dp, 15 s gives 145 dp and 60 s gives 250 dp. content
                // must parse as an integer.
                int t = Integer.parseInt(answer.getContent());

                int width = 70;

                if (t > 5 && t <= 10) {
                    width += (t - 5) * 10;
                } else if (t > 10 && t <= 20) {
                    width += 50 + (t - 10) * 5;
                } else if (t > 20) {
                    width += 100 + (t - 20) * 2;
                }

                layoutParams.width = DensityUtils.dpToPx(QuestionListActivity.this, width);

                itemHolder.voiceLengthLayout.setLayoutParams(layoutParams);
            }

            itemHolder.subTimeText.setText(TimeFormatter.formatRelativeDate(QuestionListActivity.this, String.valueOf(answer.getCreationTime())));

            // The bottom text shows only under the last row.
            if (i == items.size() - 1) {
                itemHolder.bottomText.setVisibility(View.VISIBLE);
            } else {
                itemHolder.bottomText.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Runs on the row's worker thread. It saves into "/ml_home/armCache/" under the last
         * segment of the URL, e.g. "b.amr" for a URL ending "/a/b.amr". Status 0 or 1 returns the
         * cache path and stores it on the saved answer row. Status 2 returns the marker "2", and
         * any other status or an exception returns null.
         */
        private String downloadVoice(String aid, String path) {
            LOG.debug("Download voice.");

            String cachePath = null;

            try {
                int status = downloader.download(path, "/ml_home/armCache/",
                        path.substring(path.lastIndexOf("/") + 1));
                LOG.debug("Download result is {}.", status);

                if (status == 0 || status == 1) {
                    cachePath = downloader.getArmCachePath(path);
                    LOG.debug("Voice local path is {}.", cachePath);

                    List<Answer2> aList = SessionManager.getDataManager().getAnswerDao().queryById(aid);
                    if (aList.size() > 0) {
                        Answer2 answer = aList.get(0);
                        answer.setLocalPath(cachePath);
                        SessionManager.getDataManager().getAnswerDao().update(answer);
                    }
                } else if (status == 2) {
                    cachePath = "2";
                }
            } catch (Exception e) {
                LOG.error("Exception", e);
            }

            return cachePath;
        }
    }

    /**
     * Holds each row's child views once found, stored as the row's tag so a recycled view skips
     * the lookups.
     */
    static class ViewHolder {
        RelativeLayout itemLayout;

        CircleImageView avatar;
        TextView subNameText;
        TextView subTitleText;
        TextView subQuestionText;
        TextView subTimeText;

        TextView bottomText;

        LinearLayout listenVoiceLayout;
        LinearLayout voiceLengthLayout;
        ImageView voiceAnimImage;
        TextView timeLengthText;

        ImageView resendImage;
        ProgressBar uploadProgress;
    }
}
