/*
 * Runs the chat screen for one conversation, which is identified by the "conversationId" intent
 * extra. It shows the message list, the patient header, a text input and a hold-to-talk voice
 * input. Loading, sending and resending go to a ChatContract.Presenter, which calls back through
 * setMessages, refreshMsgList, showPatientInfo, updateAttachmentProgress and scrollToBottom. Voice
 * recording is a two-state machine in onTouchEvent: voicePressed is set by the speak button's
 * touch listener, recordState moves between 1 (idle) and 2 (pressed), and a 100 ms RxJava interval
 * refreshes the volume icon and auto-sends at about 60 seconds. Media picker and camera results
 * come back through onActivityResult and go to presenter.sendMedia; onResume and onPause mark the
 * conversation as active or inactive in the chat manager.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import io.reactivex.Observable;
import io.reactivex.Observer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.capture.CameraActivity;
import com.ralvilin.doctor.activity.conversation.bean.AdapterMsg;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.manager.ActiveConversation;
import com.ralvilin.doctor.activity.digital_ward.ChatContract;
import com.ralvilin.doctor.activity.digital_ward.adapter.ChatAdapter;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.presenter.ChatPresenter;
import com.ralvilin.doctor.activity.media_check.MediaCheck;
import com.ralvilin.doctor.activity.media_check.MediaType;
import com.ralvilin.doctor.activity.medical_book.MedicalBookActivity;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.base.MvpBase;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.task.audio.VoiceRecorder;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.DateUtils;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.PermissionCallback;
import com.ralvilin.doctor.utils.PermissionUtils;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.SpUtils;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChatActivity extends BaseActivity implements ChatContract.View {

    /**
     * A double tap on this bar, with both taps within 300 ms, scrolls the list to its first
     * message; the listener is set up in setListeners.
     */
    @BindView(R.id.chat_action_bar)
    RelativeLayout mActionBar;
    @BindView(R.id.chat_back)
    ImageButton mBack;
    @BindView(R.id.chat_sub_title)
    TextView mTvSubTitle;
    @BindView(R.id.chat_title)
    TextView mTvTitle;
    @BindView(R.id.chat_group)
    ImageButton mGroup;

    /**
     * The panel holding the camera, picture and AV-chat entries. It is hidden when the keyboard
     * opens, when the list is touched, when an item is clicked or when the screen is touched, and
     * either "more" icon toggles it.
     */
    @BindView(R.id.chat_ll_more_container)
    LinearLayout mMoreContainer;
    @BindView(R.id.chat_more_camera)
    TextView mMoreCamera;
    @BindView(R.id.chat_more_pic)
    TextView mMorePic;
    /**
     * Shown and clickable only when chatFrom is "DDA"; otherwise it is INVISIBLE, so it still
     * takes up its space in the layout.
     */
    @BindView(R.id.chat_more_avchat)
    TextView mMoreAVChat;

    @BindView(R.id.chat_rc_msg)
    RecyclerView mRcMsg;

    @BindView(R.id.chat_emr_container)
    LinearLayout mEmrContainer;
    @BindView(R.id.chat_emr_tv_patient_name)
    TextView mEmrTvPatientName;

    @BindView(R.id.chat_ll_input_container)
    LinearLayout mInputContainer;
    @BindView(R.id.chat_input_root)
    LinearLayout mLlInputRoot;
    /**
     * Each edit is saved as a draft under "data_advices_" plus the conversation id, and the text
     * decides whether the send button or the more icon is shown.
     */
    @BindView(R.id.chat_input_edtxt_msg)
    EditText mInputEdtxtMsg;
    @BindView(R.id.chat_input_btn_send)
    Button mInputBtnSend;
    @BindView(R.id.chat_input_iv_change_voice)
    ImageView mIvChangeVoice;
    @BindView(R.id.chat_input_iv_more)
    ImageView mInputIvMore;

    @BindView(R.id.chat_ll_voice_container)
    LinearLayout mVoiceContainer;
    @BindView(R.id.chat_voice_iv_change_keyboard)
    ImageView mIvChangeKeyboard;
    @BindView(R.id.chat_voice_iv_more)
    ImageView mVoiceIvMore;
    /**
     * Hold-to-talk button; its touch listener only sets voicePressed, and the actual recording is
     * handled in the activity's onTouchEvent.
     */
    @BindView(R.id.chat_voice_tv_speak)
    TextView mVoiceTvSpeak;

    /**
     * Overlay shown while recording; it holds the volume icon, the countdown timer, the cancel
     * hint, the too-short hint and a progress bar.
     */
    @BindView(R.id.chat_record_container)
    RelativeLayout mRecordContainer;
    @BindView(R.id.chat_record_volume)
    ImageView mRecordVolume;
    @BindView(R.id.chat_record_timer)
    TextView mRecordTimer;
    @BindView(R.id.chat_voice_record_cancel)
    TextView mRecordCancel;
    @BindView(R.id.chat_voice_record_short)
    TextView mRecordShort;
    @BindView(R.id.chat_voice_record_progress)
    ProgressBar mRecordProgress;
    @BindView(R.id.chat_record_volume_container)
    LinearLayout mRecordVolumeContainer;
    /**
     * Hidden until the presenter calls showOutOfMedicalTeam; onOutOfMedicalTeam handles the
     * confirm action.
     */
    @BindView(R.id.rl_layout_outOfMedicalTeam)
    RelativeLayout rl_layout_outOfMedicalTeam;

    /**
     * Read from the "PushNotify" extra; detachPresenter formats its time field when it sends a
     * tracking event.
     */
    PushNotify pushNotify;
    /**
     * Read from the "type_sensorsdata" extra, with 0 as the default; the presenter reads it
     * through getSourceType, and values 9 and 10 add a result for the caller when the user leaves
     * the team.
     */
    int sourceType;
    private ChatAdapter msgAdapter;
    /**
     * conversationId must be non-empty or the screen closes; chatFrom ("DPA" or "DDA" in the
     * checks below) picks the title format, the group button, AV chat and the media types that can
     * be picked.
     */
    private String conversationId, chatFrom;
    /**
     * Set by the speak button's touch listener and cleared by initPresenter; onTouchEvent ignores
     * recording gestures while it is false.
     */
    private boolean voicePressed;
    /**
     * 1 means idle and 2 means the speak button is pressed; a press during AV chat also moves to
     * 2, but without recording.
     */
    private int recordState = 1;
    /**
     * Created lazily on the first recording and reused afterwards; its cacheDir plus
     * recordFileName gives the path of the audio file.
     */
    private VoiceRecorder recorder;
    /**
     * Also forms the audio file name, so each recording gets a name like 1700000000000.amr.
     */
    private long recordStartTime;
    private long recordEndTime;
    private String recordFileName;
    /** 录音时间太短时TextView文字提示设置为true,500ms后恢复为false */
    private boolean recordTooShort = false;
    /**
     * Non-null only while the 100 ms volume timer runs; each path that stops recording disposes it
     * and sets it back to null.
     */
    private io.reactivex.disposables.Disposable volumeDisposable;

    /** 标志位，标示ChatAdapter是否在滚动 */
    private boolean scrolling = false;
    @Override
    protected int getLayoutId() {
        return R.layout.layout_chat;
    }

    @Override
    protected MvpBase.Presenter createPresenter() {
        // Routes presenter creation through createChatPresenter so that a subclass can supply a
        // different ChatContract.Presenter.
        return createChatPresenter();
    }

    protected ChatContract.Presenter createChatPresenter() {
        return new ChatPresenter();
    }

    /**
     * 获取消息列表
     * @return 适配器中的消息列表
     */
    @Override
    public List<AdapterMsg> getMessages() {
        // Gives the presenter the list currently held by the adapter; this needs msgAdapter, which
        // exists only after detachPresenter has run.
        return msgAdapter.getData();
    }

    /**
     * 构建患者标签内容
     * @param patient 患者对象
     * @return 标签拼接的字符串
     */
    private String buildPatientLabel(Patient patient) {
        // Joins the non-empty parts among name, sex and age with " | ". For example, name N, sex S
        // and age 30 give "N | S | 30", while an empty name with sex S gives just "S" with no
        // leading separator.
        String patientLabel = patient.patientName;
        if (!patient.sex.equals("")) {
            patientLabel += (patientLabel.isEmpty() ? patient.sex : " | " + patient.sex);
        }
        if (!patient.age.equals("")) {
            patientLabel += (patientLabel.isEmpty() ? patient.age : " | " + patient.age);
        }
        return patientLabel;
    }

    /**
     * 同步患者信息
     * @param patient 患者对象
     */
    @Override
    public void showPatientInfo(Patient patient) {
        // 显示患者标签
        mEmrContainer.setVisibility(View.VISIBLE);
        mEmrTvPatientName.setText(buildPatientLabel(patient));
        // "DPA" conversations show only the patient name in the title; all other conversations put
        // the bed number and a space before it.
        if (TextUtils.equals("DPA", chatFrom)) {
            mTvTitle.setText(patient.patientName);
        } else {
            mTvTitle.setText(patient.patientBedNo + " " + patient.patientName);
        }
        if (!TextUtils.equals("DPA", chatFrom)) {
            mTvSubTitle.setVisibility(View.GONE);
        } else {
            // The subtitle is shown only for "DPA", and only when there is a discharge date or a
            // diagnosis; it then shows the formatted date followed by the diagnosis.
            if (patient.dischargeDate == 0 && patient.diagnosis.equals("")) {
                mTvSubTitle.setVisibility(View.GONE);
            } else {
                mTvSubTitle.setVisibility(View.VISIBLE);
                mTvSubTitle.setText(DateUtils.formatDate(patient.dischargeDate) + " " + patient.diagnosis);
            }
        }
        // The input area is revealed only once patient info has arrived.
        mLlInputRoot.setVisibility(View.VISIBLE);
    }

    /**
     * 更新附件消息的传输进度
     * @param progress 附件传输进度
     */
    @Override
    public void updateAttachmentProgress(AttachmentProgress progress){
        // Converts transferred/total into a whole percent, truncated; for example, 512 of 2048
        // bytes gives 0.25 × 100 = 25.
        msgAdapter.updateProgress(progress.getUuid(), (int)((double)progress.getTransferred()/progress.getTotal()*100));
    }

    /**
     * 开始录音
     * @param fileName 音频文件名
     */
    public void startRecording(String fileName) {
        // 停止音频播放
        msgAdapter.stopMusic();
        // 开始录音
        if (recorder == null) {
            // Any playing audio is stopped first so it does not overlap the new recording.
            recorder = new VoiceRecorder();
        }
        recorder.start(fileName);
        // 监听录音操作，并刷新界面UI
        Observable.interval(100L, TimeUnit.MILLISECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        // Stored so that onTouchEvent, onDestroy and the 60 s limit can stop this
                        // timer.
                        volumeDisposable = disposable;
                    }

                    @Override
                    public void onNext(Long tick) {
                        // 刷新音量大小图片
                        logger.debug("Observable.interval --> " + tick);
                        // Ticks start at 0 and come every 100 ms, so tick n is about n/10 seconds
                        // into the recording.
                        ChatActivity.this.updateRecordVolumeIcon();
                        // 录音超过60秒，自动停止并发送
                        if (tick > 600L) {
                            // At tick 601, about 60.1 s in, the recording is ended and sent with a
                            // fixed duration of 60.
                            mRecordContainer.setVisibility(View.GONE);
                            // initPresenter stops the recorder and sets recordState back to 1, so
                            // the finger's later ACTION_UP does not send the voice a second time
                            // or delete the file.
                            initPresenter();
                            ((ChatContract.Presenter) presenter).sendVoice(recorder.cacheDir + recordFileName, 60, "");
                            if (volumeDisposable != null) {
                                volumeDisposable.dispose();
                                volumeDisposable = null;
                            }
                        }
                        // 最后10秒显示倒计时
                        if (tick > 500L) {
                            // Integer countdown over the last ten seconds: tick 501 gives
                            // (600−501)/10 = 9 and shows 10, and tick 600 gives 0 and shows 1.
                            int remaining = (int) ((600L - tick) / 10L);
                            mRecordVolume.setVisibility(View.GONE);
                            mRecordTimer.setVisibility(View.VISIBLE);
                            mRecordTimer.setText("" + (remaining + 1));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed or completed timer drops its handle so that later dispose
                        // checks skip it.
                        if (volumeDisposable != null) {
                            volumeDisposable.dispose();
                            volumeDisposable = null;
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (volumeDisposable != null) {
                            volumeDisposable.dispose();
                            volumeDisposable = null;
                        }
                    }
                });
    }

    /**
     * 根据录音的音量大小，切换图片
     */
    private void updateRecordVolumeIcon() {
        if (recorder == null) {
            return;
        }
        // The level is truncated to an int; 0–2 use amp1, 3 to 5 use amp2 to amp4, and any other
        // value, such as 6 or more, uses amp5.
        int volume = (int)recorder.getVolume();
        switch (volume) {
            case 0:
            case 1:
            case 2:
                mRecordVolume.setImageResource(R.drawable.amp1);
                break;
            case 3:
                mRecordVolume.setImageResource(R.drawable.amp2);
                break;
            case 4:
                mRecordVolume.setImageResource(R.drawable.amp3);
                break;
            case 5:
                mRecordVolume.setImageResource(R.drawable.amp4);
                break;
            default:
                mRecordVolume.setImageResource(R.drawable.amp5);
                break;
        }
    }

    /**
     * 退出医疗团队
     */
    public void onOutOfMedicalTeam (View view) {
        // Deletes the conversation from the chat manager before finishing; for sourceType 9 or 10
        // it also returns RESULT_OK with "content" set to true.
        AppComponent.getInstance().getChatManager().deleteConversation(conversationId);
        if (sourceType == 9 ||
                sourceType == 10) {
            Intent intent = new Intent(ChatActivity.this, MedicalBookActivity.class);
            intent.putExtra("content", true);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    public void onDismissOutOfMedicalTeam (View view) {

    }

    /**
     * 设置消息列表
     * @param list 消息列表
     */
    @Override
    public void setMessages(List<AdapterMsg> list) {
        // Replaces the adapter's whole list; refreshMsgList is the path for incremental updates.
        logger.debug("setNewData:{}", list.size());
        msgAdapter.setNewData(list);
    }

    /**
     * 刷新消息列表
     */
    @Override
    public void refreshMsgList(boolean scrollEnd, android.support.v7.util.DiffUtil.DiffResult result) {
        logger.debug("refreshMsgList bottom:{}", scrollEnd);
        // Applies the inserts, removals, moves and changes already computed by DiffUtil to the
        // adapter. scrollEnd only asks for a scroll, and scrollToBottom can still skip it.
        result.dispatchUpdatesTo(msgAdapter);
        if (scrollEnd) {
            scrollToBottom();
        }
    }

    @Override
    public int getSourceType() {
        return sourceType;
    }

    @Override
    public void showOutOfMedicalTeam() {
        // Reveals the layout whose actions go to onOutOfMedicalTeam and onDismissOutOfMedicalTeam.
        rl_layout_outOfMedicalTeam.setVisibility(View.VISIBLE);
    }

    /**
     * 页面初始化
     */
    private void detachPresenter() {
        // Reads the intent extras, configures the header and creates the adapter. The presenter
        // must already be set, because getPatient and loadConversation are called here.
        sourceType = getIntent().getIntExtra("type_sensorsdata", 0);
        pushNotify = (PushNotify)getIntent().getSerializableExtra("PushNotify");
        conversationId = getIntent().getStringExtra("conversationId");
        // With an empty conversationId the screen finishes and the steps below are skipped.
        if (TextUtils.isEmpty(conversationId)) {
            logger.debug("参数格式有误");
            Toast.makeText(this, "参数格式有误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 判断对话窗口来源
        chatFrom = getIntent().getStringExtra("chat_from");
        // 是否支持创建群
        mGroup.setVisibility(TextUtils.equals("DDA", chatFrom) ? View.VISIBLE : View.GONE);
        // 是否支持发起视频会诊
        mMoreAVChat.setVisibility(TextUtils.equals("DDA", chatFrom) ? View.VISIBLE : View.INVISIBLE);
        // Clickability follows the same "DDA" check, so the INVISIBLE entry cannot be tapped.
        mMoreAVChat.setClickable(TextUtils.equals("DDA", chatFrom));
        // 显示患者信息
        Patient patient = ((ChatContract.Presenter) presenter).getPatient(chatFrom, conversationId);
        // With no patient, the header stays in its layout state and the tracking event is skipped.
        if (patient != null) {
            // 从首页进入时埋点
            if (getIntent().getBooleanExtra("from_home_page", false) &&
                    TextUtils.equals(chatFrom, "DPA")) {
                // Tracks the event only when the screen was opened from the home page, with a
                // label that depends on chatFrom, and the date of the push time in yyyy-MM-dd
                // form.
                EventTracker.getInstance().track("患者会话", DateUtils.formatTime(pushNotify.time, "yyyy-MM-dd"), "", "", "", patient.patientId, patient.patientName);
            } else if (getIntent().getBooleanExtra("from_home_page", false) &&
                    TextUtils.equals(chatFrom, "DDA")) {
                EventTracker.getInstance().track("远程病床", DateUtils.formatTime(pushNotify.time, "yyyy-MM-dd"), "", "", "", patient.patientId, patient.patientName);
            }
            showPatientInfo(patient);
        }
        ((ChatContract.Presenter) presenter).loadConversation(conversationId);
        mRcMsg.setLayoutManager(new FastScrollLinearLayoutManager(this));
        // The adapter is created last, so an early finish leaves msgAdapter null; onCreate checks
        // for that before it registers listeners.
        msgAdapter = new ChatAdapter(this, conversationId, R.layout.item_chat, new ArrayList<>());
        mRcMsg.setAdapter(msgAdapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        // When the keyboard opens, the more panel closes and the list jumps to the newest message
        // so it is not hidden behind the keyboard.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(this, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged (boolean keyboardVisible) {

                if (keyboardVisible) {
                    mMoreContainer.setVisibility(View.GONE);
                    scrollToBottom();
                }
            }
        }) ;
        mRcMsg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DensityUtils.hideKeyboard(getActivity2());
                mMoreContainer.setVisibility(View.GONE);
                // With fewer than 3 items the touch is consumed so the short list does not scroll;
                // otherwise returning false lets the RecyclerView handle it.
                if (msgAdapter.getItemCount() < 3) {
                    return true;
                }
                return false;
            }
        });

        // Tapping a message only closes the keyboard and the more panel.
        msgAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                DensityUtils.hideKeyboard(getActivity2());
                mMoreContainer.setVisibility(View.GONE);
            }
        });

        mActionBar.setOnClickListener(new View.OnClickListener() {
            /** 快速点击计数 **/
            private long clickCount;
            /** 第一次点击时间**/
            private long firstClickTime;
            /** 第二次点击时间 **/
            private long secondClickTime;

            @Override public void onClick(View v) {
                // A tap more than 300 ms after the first one resets the count. For example, taps
                // at 0 and 200 ms scroll to the top, a third tap at 250 ms reaches count 3 and
                // does nothing, and a tap at 400 ms starts a new pair.
                if (firstClickTime != 0L && System.currentTimeMillis() - firstClickTime > 300L) {
                    clickCount = 0L;
                }
                clickCount++;
                if (clickCount == 1L) {
                    firstClickTime = System.currentTimeMillis();
                } else if (clickCount == 2L) {
                    secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < 300L) {
                        // 实现双击事件 快速双击
                        mRcMsg.smoothScrollToPosition(0);
                    }
                }
            }
        });

        mInputEdtxtMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = mInputEdtxtMsg.getText().toString();
                // The draft is saved on every change, including the clear done after a send.
                SpUtils.putString(getActivity2(), "data_advices_" + conversationId, content);
                // Text that is only whitespace counts as empty: "  " hides and disables send and
                // shows the more icon.
                mInputBtnSend.setVisibility(content.trim().length() == 0 ? View.GONE : View.VISIBLE);
                mInputBtnSend.setEnabled(content.trim().length() == 0 ? false : true);
                mInputIvMore.setVisibility(content.trim().length() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        mVoiceTvSpeak.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Returns false so this listener does not consume the touch; it only marks the
                // press and greys the button before onTouchEvent acts on it.
                voicePressed = true;
                mVoiceTvSpeak.setBackgroundResource(R.drawable.border_1_gray_rect_shape_gray);
                return false;
            }
        });

        mRcMsg.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // scrollToBottom reads this flag, so automatic jumps do not fight a scroll the
                // user has started.
                super.onScrollStateChanged(recyclerView, newState);
                // 记录列表是否在滚动
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });
    }

    /**
     * 滚动到列表最底部
     */
    @Override
    public void scrollToBottom() {
        // The adapter or the list may not exist yet when a presenter callback or a delayed task
        // arrives.
        if (msgAdapter == null || mRcMsg == null) {
            return;
        }
        // 消息个数大于2，用户无滑动行为才会跳到底部
        if (msgAdapter.getItemCount() > 2 && !scrolling) {
            // Runs only with more than 2 items and while the list is idle; with 2 or fewer items
            // the list is left where it is.
            mRcMsg.smoothScrollToPosition(msgAdapter.getItemCount() - 1);
        }
    }

    /**
     * Ends a voice press: it restores the button background, stops the recorder, resets the volume
     * icon, hides the overlay and returns to voicePressed false and recordState 1.
     */
    public void initPresenter() {
        mVoiceTvSpeak.setBackgroundResource(R.drawable.border_1_gray_rect_shape_white);
        if (recorder != null) {
            recorder.stop();
        }
        // 变化录音大小图片
        mRecordVolume.setImageResource(R.drawable.amp1);
        // 隐藏文字
        mRecordContainer.setVisibility(View.GONE);
        voicePressed = false;
        recordState = 1;
    }

    @SuppressLint("CheckResult")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity closes the keyboard and the more panel, whether or
        // not a recording is in progress.
        DensityUtils.hideKeyboard(this);
        mMoreContainer.setVisibility(View.GONE);

        // Without the external storage directory, the gesture is dropped before any recording
        // logic runs.
        if (!Environment.getExternalStorageDirectory().exists()) {
            Toast.makeText(this, getString(R.string.tips_not_sd_card), Toast.LENGTH_LONG).show();
            return false;
        }
        if (voicePressed) {
            // Window coordinates of the speak button, used to hit-test the raw touch points.
            int[] locations = new int[2];
            mVoiceTvSpeak.getLocationInWindow(locations); //获取在当前窗口内的绝对坐标
            int btn_rc_Y = locations[1];
            int btn_rc_X = locations[0];
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {
                // On press, only the top edge and the horizontal edges are checked, not the
                // bottom.
                if (event.getRawY() > btn_rc_Y && event.getRawX() > btn_rc_X && event.getRawX() < btn_rc_X + mVoiceTvSpeak.getWidth()) {
                    // Down 开始
                    if (AVChatHelper.getInstance().isControlEnabled()) {
                        // 正在通话时只进入按下状态，不录音
                        recordState = 2;
                    } else {
                        // 开始录音状态
                        mRecordContainer.setVisibility(View.VISIBLE);
                        // The overlay starts with the volume icon only; the countdown, the cancel
                        // hint and the too-short hint are hidden.
                        mRecordProgress.setVisibility(View.GONE);
                        mRecordVolumeContainer.setVisibility(View.VISIBLE);
                        mRecordVolume.setVisibility(View.VISIBLE);
                        mRecordShort.setVisibility(View.GONE);
                        mRecordTimer.setVisibility(View.GONE);
                        mRecordCancel.setVisibility(View.GONE);
                        // 开始录音
                        recordStartTime = System.currentTimeMillis();
                        // A press while AV chat is active (the branch above) only moves to state
                        // 2; this recording branch runs otherwise.
                        recordFileName = recordStartTime + ".amr";
                        recordState = 2;
                        // 开始录音流程
                        startRecording(recordFileName);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && recordState == 2) {
                // 停止录音
                mRecordContainer.setVisibility(View.GONE);
                mRecordVolumeContainer.setVisibility(View.GONE);
                mRecordCancel.setVisibility(View.GONE);
                mRecordShort.setVisibility(View.GONE);
                mRecordProgress.setVisibility(View.GONE);
                // The timer is stopped before initPresenter so that no tick can update the hidden
                // overlay or trigger the 60 s auto-send after release.
                if (volumeDisposable != null) {
                    volumeDisposable.dispose();
                    volumeDisposable = null;
                }
                initPresenter();
                // A release inside the button sends the recording, and a release outside deletes
                // it; the AV-chat case takes the first branch but sends nothing.
                if ((event.getRawY() > btn_rc_Y && event.getRawY() < btn_rc_Y + mVoiceTvSpeak.getHeight() && event.getRawX() > btn_rc_X && event.getRawX() < btn_rc_X + mVoiceTvSpeak.getWidth()) ||
                    AVChatHelper.getInstance().isControlEnabled()) {
                    // 不在通话中时发送语音
                    if (!AVChatHelper.getInstance().isControlEnabled()) {
                        // 计算语音时长
                        recordEndTime = System.currentTimeMillis();
                        // The duration is truncated to whole seconds: 999 ms gives 0 and is
                        // rejected as too short, while 1500 ms is sent as 1.
                        int audioTimer = (int)((recordEndTime - recordStartTime) / 1000L);
                        logger.debug("录音时长:{}", audioTimer);
                        if (audioTimer < 1) {
                            recordTooShort = true;
                            mRecordContainer.setVisibility(View.VISIBLE);
                            mRecordShort.setVisibility(View.VISIBLE);
                            // The too-short hint stays up for 500 ms, then the overlay is hidden
                            // and recordTooShort is reset.
                            mRecordContainer.postDelayed(new Runnable() {
                                @Override public void run() {
                                    mRecordContainer.setVisibility(View.GONE);
                                    mRecordShort.setVisibility(View.GONE);
                                    recordTooShort = false;
                                }
                            }, 500);
                            // 删除文件
                            File file = new File(recorder.cacheDir + recordFileName);
                            // The rejected recording's file is removed so short clips do not build
                            // up in the cache.
                            if (file.exists()) {
                                file.delete();
                            }
                            return false;
                        }
                        ((ChatContract.Presenter) presenter).sendVoice(recorder.cacheDir + recordFileName, audioTimer, "");
                    }
                } else {
                    // Releasing outside the button cancels the recording, so its file is deleted.
                    File file = new File(recorder.cacheDir + recordFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            // After a press or a move in state 2, the overlay follows the finger: inside the
            // button it shows the volume, outside it shows the cancel hint. A release has already
            // reset the state to 1, so this block is skipped then.
            if (recordState == 2) {
                if ((event.getRawY() > btn_rc_Y && event.getRawY() < btn_rc_Y + mVoiceTvSpeak.getHeight() && event.getRawX() > btn_rc_X && event.getRawX() < btn_rc_X + mVoiceTvSpeak.getWidth())) {
                    mRecordContainer.setVisibility(View.VISIBLE);
                    mRecordVolumeContainer.setVisibility(View.VISIBLE);
                    mRecordCancel.setVisibility(View.GONE);
                } else {
                    mRecordContainer.setVisibility(View.VISIBLE);
                    mRecordVolumeContainer.setVisibility(View.GONE);
                    mRecordCancel.setVisibility(View.VISIBLE);
                }
            }
        }
        // The event is always passed on to the base implementation as well, except in the
        // storage-missing and too-short cases, which return false.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // detachPresenter may finish the screen and return before creating the adapter.
        detachPresenter();
        // setListeners registers an item listener on msgAdapter, so it must not run when the
        // adapter was never created.
        if (msgAdapter == null) {
            return;
        }
        setListeners();
        // The scroll is delayed by 400 ms so that the list has a chance to lay out before
        // scrolling.
        mRcMsg.postDelayed(new Runnable() {
            @Override public void run() {
                scrollToBottom();
            }
        }, 400);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the media picker. Paths ending in ".mp4" are sent as videos and all others
        // as images, together with the picker's "original" flag.
        if (requestCode == 1087 && resultCode == RESULT_OK) {
            // check media
            List<String> path = MediaCheck.obtainResult(data);
            boolean original = MediaCheck.obtainOriginalState(data);
            logger.debug("select media:{}, originalState:{}", path, original);
            if (path == null || path.isEmpty()) {
                return;
            }
            List<String> images = new ArrayList<>();
            List<String> videos = new ArrayList<>();
            for (String video : path) {
                if (video.endsWith(".mp4")) {
                    videos.add(video);
                } else {
                    images.add(video);
                }
            }
            ((ChatContract.Presenter) presenter).sendMedia(original, images, videos);
        } else if ((resultCode == RESULT_OK) && (requestCode == 100)) {
            // 重发消息
            logger.debug("Resend message.");
            // Resend request: the "data" bundle carries the adapter position of the message to
            // resend.
            Bundle bundle = data.getBundleExtra("data");
            ((ChatContract.Presenter) presenter).resendMessage((AdapterMsg) msgAdapter.getItem(bundle.getInt("position")));
        } else if (resultCode == 178) {
            // Camera result: a path ending in "mp4" is sent as a video, otherwise as an image,
            // both without the original flag; this branch and the next test resultCode, not
            // requestCode.
            logger.debug("Camera picture.");
            // 拍摄结果，可能是视频或图片
            List<String> images = new ArrayList<>();
            String path = data.getStringExtra("result_path");
            images.add(path);
            if (path.endsWith("mp4")) {
                ((ChatContract.Presenter) presenter).sendMedia(false, null, images);
            } else {
                ((ChatContract.Presenter) presenter).sendMedia(false, images, null);
            }
        } else if (resultCode == 187) {
            logger.debug("Camera picture.");
            // image check
            List<String> images = new ArrayList<>();
            // This result always carries one image path, and it is sent without the original flag.
            images.add(data.getStringExtra("result_path"));
            ((ChatContract.Presenter) presenter).sendMedia(false, images, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this conversation as the active one and clears its unread count before messages
        // are reloaded.
        ActiveConversation.getInstance().enter(conversationId);
        AppComponent.getInstance().getChatManager().setCurrentConversation(conversationId);
        AppComponent.getInstance().getChatManager().clearUnreadCount(conversationId);
        ((ChatContract.Presenter) presenter).loadMessages(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the active state that onResume set, and replaces the manager's current
        // conversation.
        ActiveConversation.getInstance().leave(conversationId);
        AppComponent.getInstance().getChatManager().setCurrentConversation("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A live timer means a recording is in progress, so the recorder is stopped along with the
        // timer.
        if (volumeDisposable != null) {
            volumeDisposable.dispose();
            volumeDisposable = null;
            recorder.stop();
        }
        // msgAdapter is null when the screen finished early in detachPresenter.
        if (msgAdapter != null) {
            msgAdapter.release();
        }
    }

    /**
     * One handler for every view in the list; each case is chosen by view id.
     */
    @OnClick(value = {
            R.id.chat_back,
            R.id.chat_group,
            R.id.chat_input_btn_send,
            R.id.chat_input_iv_change_voice,
            R.id.chat_voice_iv_change_keyboard,
            R.id.chat_input_iv_more,
            R.id.chat_voice_iv_more,
            R.id.chat_more_avchat,
            R.id.chat_more_pic,
            R.id.chat_more_camera,
            R.id.chat_emr_container,
    })
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.chat_back:
                finish();
                break;
            case R.id.chat_emr_container:
                // The medical-record entry is disabled for 500 ms so that repeated taps do not
                // open it more than once.
                mEmrContainer.setClickable(false);
                ((ChatContract.Presenter) presenter).openMedicalRecord();
                delayRequest(500L, new ResponseCallback() {
                    @Override
                    protected void onResult(Object data) {
                        mEmrContainer.setClickable(true);
                    }
                });
                break;
            case R.id.chat_group:
                ((ChatContract.Presenter) presenter).createGroup();
                break;
            case R.id.chat_input_btn_send: // 发送
                ((ChatContract.Presenter) presenter).sendText(mInputEdtxtMsg.getText().toString().trim(), "");
                // Clearing the field runs the TextWatcher, which saves an empty draft and hides
                // the send button again.
                mInputEdtxtMsg.setText("");
                break;
            case R.id.chat_input_iv_change_voice: // 音频键
                // The switch to voice mode happens only in onGranted; if RECORD_AUDIO is refused,
                // the text input stays in place.
                new PermissionUtils().requestPermissions(this, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // 权限允许
                        mInputContainer.setVisibility(View.GONE);
                        mVoiceContainer.setVisibility(View.VISIBLE);
                        mMoreContainer.setVisibility(View.GONE);
                        DensityUtils.hideKeyboard(getActivity2());
                    }
                }, Manifest.permission.RECORD_AUDIO);
                break;
            case R.id.chat_voice_iv_change_keyboard: // 输入文字键
                // Back to text mode: the input is focused and the keyboard shown, then the list
                // jumps to the newest message.
                mInputContainer.setVisibility(View.VISIBLE);
                mVoiceContainer.setVisibility(View.GONE);
                mMoreContainer.setVisibility(View.GONE);
                mInputEdtxtMsg.requestFocus();
                DensityUtils.showKeyboard(getActivity2());
                scrollToBottom();
                break;
            case R.id.chat_input_iv_more:
            case R.id.chat_voice_iv_more:
                DensityUtils.hideKeyboard(getActivity2());
                // Toggles the panel after hiding the keyboard, then scrolls 300 ms later, once the
                // layout has changed.
                mMoreContainer.setVisibility(mMoreContainer.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                delayRequest(300L, new ResponseCallback() {
                    @Override
                    protected void onResult(Object data) {
                        scrollToBottom();
                    }
                });
                break;
            case R.id.chat_more_avchat:
                ((ChatContract.Presenter) presenter).startAVChat();
                break;
            case R.id.chat_more_pic:
                if (TextUtils.equals("DPA", chatFrom)) {
                    // "DPA" conversations may pick any media type; all others are limited to
                    // images with the flag set to false. Both use request code 1087, which
                    // onActivityResult handles.
                    MediaCheck.from(this).choose(MediaType.ofAll()).forResult(1087);
                } else {
                    MediaCheck.from(this).chooseWithFlag(MediaType.ofImage(), false).forResult(1087);
                }
                break;
            case R.id.chat_more_camera:
                // open camera
                logger.debug("Click camera.");
                Intent intent = new Intent(this, CameraActivity.class);
                if (TextUtils.equals("DPA", chatFrom)) {
                    // "DPA" conversations pass type "1" to CameraActivity; the result comes back
                    // through onActivityResult.
                    intent.putExtra("type", "1");
                }
                startActivityForResult(intent, 187);
                break;
            default:
                break;
        }
    }
}
