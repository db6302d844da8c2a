/*
 * Runs one patient-education conversation for the Group passed as a serializable intent extra.
 * Typed text and recorded voice are added to chatItems as sending items and posted by sendMessage,
 * whose callback marks each one sent or failed. Pulling to refresh puts older messages in front
 * through getData. Voice playback goes through the AudioService binder, which is bound in onStart
 * and unbound in onStop.
 */
package net.bratetra.heart_disease.activity.education;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.education.adapter.ChatAdapter;
import net.bratetra.heart_disease.model.ChatItem;
import net.bratetra.heart_disease.model.Group;
import net.bratetra.heart_disease.service.AudioService;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;
import net.bratetra.heart_disease.utils.SharedApiUrl;
import net.bratetra.heart_disease.utils.Utils;
import net.bratetra.heart_disease.widget.RecordButton;
import net.bratetra.heart_disease.widget.RecordButtonWrapper;

/**
 * Description:患者教育会话
 */
public class PatientEducationActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton homeBtn;
    private TextView title;

    private TextView text_subject, text_suggest, text_suggest_expand;
    /**
     * Read from the intent in initData; the later setup steps all read from it.
     */
    private Group group;
    /**
     * Labels of the group split on commas, so "a,b" gives two tags; stays null when the group has
     * no labels.
     */
    private String[] tags;
    /**
     * Messages in the conversation: older pages are inserted at index 0 and new sends are added at
     * the end. initData replaces this list with the group's own message list when the group has
     * one.
     */
    private List<ChatItem> chatItems = new ArrayList<>();

    private LinearLayout layoutVoice, layoutText;
    private TextView txtVoiceTip;
    private RecordButton btnRecord;
    private ImageButton imgBtnVoice, imgBtnText;
    private Button btnSend;
    private LinearLayout layoutRecordDialog;
    private EditText edtContent;

    private RecyclerView recyclerView_communication;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ChatAdapter chatAdapter;
    /**
     * Log id of the group, sent with every outgoing message.
     */
    private int logId;
    private String doctorName = "";

    /**
     * When true the full suggestion text view is shown; it starts false for a group whose status
     * is Group.DONE.
     */
    private boolean expand = true;

    private boolean isLoading;
    private boolean sendMessage;

    /**
     * Request types for getData. INIT replaces the list with the last message of the response,
     * while LOAD_MORE puts the whole page in front.
     */
    private static final int INIT = 0;// 初始化
    private static final int LOAD_MORE = 1; // 刷新

    /**
     * Null until the service connects; playVoice and stopVoice skip their call while it is null.
     */
    public AudioService.AudioBinder mAudioBinder;
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast works only if the bound service hands back an AudioService.AudioBinder.
            mAudioBinder = (AudioService.AudioBinder) binder;
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };

    LinearLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_education, null);
        setContentView(view);

        // initData must run first, because initView builds the adapter from chatItems and shows
        // the group's name and article.
        initData();
        initView(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; until onServiceConnected
        // runs, voice requests are dropped.
        bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAudioBinder != null) {
            // stop is called while the binder is still connected, before unbindService releases
            // the connection.
            mAudioBinder.stop(true);
        }
        unbindService(audioConnection);
    }

    private void initData() {
        SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        doctorName = preferences.getString("chronic_doctor_name", "");

        Intent intent = getIntent();
        group = (Group) intent.getSerializableExtra("group");
        if (group.getStatus() == Group.DONE) {
            expand = false;
        }
        logId = group.getLogId();
        if (group.getLabels() != null) {
            tags = group.getLabels().split(",");
        }
        if (group.getMessage() != null) {
            // The group's own list object is used, so later sends and loaded pages change that
            // list.
            chatItems = group.getMessage();
        }
    }

    private void initView(View view) {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        title.setText("患者教育");
        homeBtn.setOnClickListener(this);

        text_subject = (TextView) findViewById(R.id.text_subject);
        text_suggest = (TextView) findViewById(R.id.text_suggest);
        text_suggest_expand = (TextView) findViewById(R.id.text_suggest_expand);
        text_suggest.setOnClickListener(this);
        text_suggest_expand.setOnClickListener(this);

        layoutVoice = (LinearLayout) findViewById(R.id.layoutVoice);
        layoutText = (LinearLayout) findViewById(R.id.layoutText);

        txtVoiceTip = (TextView) findViewById(R.id.txtVoiceTip);
        btnRecord = (RecordButton) findViewById(R.id.btnRecord);
        imgBtnVoice = (ImageButton) findViewById(R.id.imgBtnVoice);
        imgBtnVoice.setOnClickListener(this);
        imgBtnText = (ImageButton) findViewById(R.id.imgBtnText);
        imgBtnText.setOnClickListener(this);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        edtContent = (EditText) findViewById(R.id.edtContent);
        // The watcher keeps the send button disabled while the field is empty.
        edtContent.addTextChangedListener(editTextWatcher);

        toggleSuggest();
        setUpMessageList(view);
        updateScreen();

    }

    TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the length is checked, so whitespace-only text enables the button, while
            // sendText trims it away and sends nothing.
            if (s.length() == 0) {
                btnSend.setEnabled(false);
                btnSend.setBackgroundResource(R.drawable.bg_shape_blue_unable);
            } else if (s.length() > 0) {
                btnSend.setEnabled(true);
                btnSend.setBackgroundResource(R.drawable.bg_shape_blue);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void setUpMessageList(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.white);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.blue);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always asks for the page of messages before the first item loaded.
                getData(LOAD_MORE);
            }
        });

        recyclerView_communication = (RecyclerView) findViewById(R.id.recyclerView_communication);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView_communication.setLayoutManager(linearLayoutManager);
        chatAdapter = new ChatAdapter(this, chatItems, new ChatAdapter.ChatAdapterAction() {

            @Override
            public void play(String url, AudioService.AudioListener mListener) {
                playVoice(url, mListener);
            }

            // reply sends an existing item again through sendMessage, together with its row
            // position.
            @Override
            public void reply(ChatItem chatItem, int position) {
                sendMessage(chatItem, position);
            }
        });
        recyclerView_communication.setAdapter(chatAdapter);

        // The wrapper handles recording; a finished recording arrives in send with its url and
        // duration and goes to sendVoice.
        RecordButtonWrapper recordButtonWrapper = new RecordButtonWrapper(view, txtVoiceTip, btnRecord, new RecordButtonWrapper.RecordButtonAction() {
            @Override
            public void play(String url, AudioService.AudioListener mListener) {
                playVoice(url, mListener);
            }

            @Override
            public void send(String url, int time) {
                sendVoice(url, time);
            }

            @Override
            public void stop() {
                stopVoice();
            }
        }, this);

        // Kept so sendVoice can hide the record dialog after a voice message is queued.
        layoutRecordDialog = recordButtonWrapper.getRecordDialog();

    }

    private void playVoice(String url, AudioService.AudioListener mListener) {
        // An empty url is ignored. The hashId is the listener's hashCode, or the current time in
        // milliseconds when there is no listener. Nothing plays if the service is not connected
        // yet.
        if (!Utils.isEmpty(url)) {
            AudioService.AudioMessage message = new AudioService.AudioMessage();
            message.url = url;
            message.mListener = mListener;
            message.hashId = mListener != null ? mListener.hashCode() : System.currentTimeMillis();
            if (mAudioBinder != null) {
                mAudioBinder.play(message);
            }
        }
    }

    private void stopVoice() {
        if (mAudioBinder != null) {
            mAudioBinder.stop(true);
        }
    }

    private void getData(final int type) {
        // The refresh spinner is cleared at once and again in a posted runnable, so it does not
        // stay visible while a request runs or when a load is already in progress.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Only one page request runs at a time. isLoading is cleared when the request finishes or
        // fails.
        if (!isLoading) {
            isLoading = true;
            int lastMsgId = 0;
            // lastMsgId is the id of the first item, or 0 when the list is empty; with ids 40, 41
            // and 42 loaded, the request sends lastMsgId=40.
            if (chatItems != null && chatItems.size() > 0) {
                lastMsgId = chatItems.get(0).getMessageId();
            }
            final String url = SharedApiUrl.getMoreMessage() + "?logId=" + group.getLogId() + "&lastMsgId=" + lastMsgId;

            HttpUtil httpUtil = new HttpUtil(context);
            httpUtil.get(url, new HttpUtil.HttpCallBack() {
                @Override
                public void onFailure() {
                    super.onFailure();
                    isLoading = false;
                }

                @Override
                public void success(JsonObject jsonObject) throws Exception {
                    try {
                        if (jsonObject.has("messages")) {
                            List<ChatItem> list = JsonUtils.toList(jsonObject.get("messages").getAsJsonArray(), new TypeToken<List<ChatItem>>() {
                            }.getType());
                            if (list != null && list.size() > 0) {
                                // INIT keeps only the last item of the response; LOAD_MORE inserts
                                // the whole page in front of the current items, in the order
                                // received.
                                if (type == INIT) {
                                    chatItems.clear();
                                    chatItems.add(list.get(list.size() - 1));
                                } else {
                                    chatItems.addAll(0, list);
                                }
                                // A new layout manager is set before the full refresh; an empty or
                                // missing messages list changes nothing on screen.
                                recyclerView_communication.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                                chatAdapter.notifyDataSetChanged();
                            }
                        }
                    } finally {
                        isLoading = false;
                    }
                }
            });
        }

    }

    private void sendMessage(final ChatItem chatItem, final int position) {
        sendMessage = true;

        HashMap<String, String> params = new HashMap<>();
        // All values go as strings; duration is 0 for a text item.
        params.put("logId", logId + "");
        params.put("type", chatItem.getType() + "");
        params.put("content", chatItem.getContent());
        params.put("duration", chatItem.getDuration() + "");

        HttpUtil httpUtil = new HttpUtil(context);
        // The content is also passed as a File: for a voice item it is the recording url, and for
        // a text item it is the message text itself.
        httpUtil.post(SharedApiUrl.getMessage(), params, new File(chatItem.getContent()), new HttpUtil.HttpCallBack() {

            @Override
            public void onFailure() {
                super.onFailure();
                Toast.makeText(context, "消息发送失败", Toast.LENGTH_SHORT).show();
                // State 2 marks the item as failed. The row is looked up again, as older items may
                // have been put in front since the item was appended.
                chatItem.setState(ChatItem.SEND_FAIL);
                chatAdapter.notifyItemChanged(chatItems.indexOf(chatItem));
            }

            @Override
            public void success(JsonObject jsonObject) throws Exception {
                // Success counts only when the response has messageId. time, duration and
                // messageId are then read from the response and overwrite the local values.
                if (jsonObject.has("messageId")) {
                    Toast.makeText(context, "消息发送成功", Toast.LENGTH_SHORT).show();
                    chatItem.setState(ChatItem.SEND_SUCCESS);
                    chatItem.setTime(jsonObject.get("time").getAsString());
                    chatItem.setDuration(jsonObject.get("duration").getAsInt());
                    chatItem.setMessageId(jsonObject.get("messageId").getAsInt());
                } else {
                    Toast.makeText(context, "消息发送失败", Toast.LENGTH_SHORT).show();
                    chatItem.setState(ChatItem.SEND_FAIL);
                }
                chatAdapter.notifyItemChanged(chatItems.indexOf(chatItem));
                // The list then scrolls to the last row, whichever item was updated.
                recyclerView_communication.smoothScrollToPosition(chatItems.size() - 1);
            }
        });
    }


    /**
     * 发送语音
     */
    private void sendVoice(String url, int time) {
        // The item starts as IS_SENDING with the local time; its duration is the recording length
        // and its content is the recording url.
        ChatItem chatItem = new ChatItem(ChatItem.VOICE, time, url, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        chatItem.setState(ChatItem.IS_SENDING);
        // New messages always go at the end. That index is passed to sendMessage, and the callback
        // finds the item's current row.
        chatItems.add(chatItems.size(), chatItem);
        chatAdapter.notifyItemInserted(chatItems.size() - 1);
        recyclerView_communication.smoothScrollToPosition(chatItems.size() - 1);
        // The record dialog is hidden once the message is queued.
        layoutRecordDialog.setVisibility(View.GONE);
        sendMessage(chatItem, chatItems.size() - 1);
    }


    /**
     * 发送文本
     */
    private void sendText() {
        // The text is trimmed first, so "  hi " is sent as "hi" and blank input sends nothing.
        String content = edtContent.getText().toString().trim();
        if (!content.isEmpty()) {
            ChatItem chatItem = new ChatItem(ChatItem.TEXT, 0, content, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            chatItem.setState(ChatItem.IS_SENDING);
            chatItems.add(chatItems.size(), chatItem);
            chatAdapter.notifyItemInserted(chatItems.size() - 1);
            recyclerView_communication.smoothScrollToPosition(chatItems.size() - 1);
            // Clearing the field before the request disables the send button again through the
            // watcher.
            edtContent.setText("");
            Utils.closeInput(this);
            sendMessage(chatItem, chatItems.size() - 1);
        }
    }

    private void updateScreen() {
        text_subject.setText(group.getName());
        // chatAdapter already exists because setUpMessageList runs before this, so the list is
        // redrawn with the group's messages.
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
        if (group != null) {
            // Both suggestion views get the same article text; toggleSuggest picks which one is
            // visible.
            text_suggest.setText(group.getArticle());
            text_suggest_expand.setText(group.getArticle());
        }
    }

    private void toggleSuggest() {
        // When expand is true, the full text view is shown and the short one hidden; otherwise the
        // reverse.
        if (expand) {
            text_suggest.setVisibility(View.GONE);
            text_suggest_expand.setVisibility(View.VISIBLE);
        } else {
            text_suggest.setVisibility(View.VISIBLE);
            text_suggest_expand.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBtn) {
            finish();
        } else if (v.getId() == R.id.imgBtnVoice) {
            // The voice button shows the text input row and hides the voice row, while the text
            // button closes the keyboard and shows the voice row.
            layoutText.setVisibility(View.VISIBLE);
            layoutVoice.setVisibility(View.GONE);
        } else if (v.getId() == R.id.imgBtnText) {
            Utils.closeInput(this);
            layoutText.setVisibility(View.GONE);
            layoutVoice.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.btnSend) {
            sendText();
        } else if (v.getId() == R.id.text_suggest) {
            // Tapping the short suggestion expands it, and tapping the expanded one collapses it.
            expand = true;
            toggleSuggest();
        } else if (v.getId() == R.id.text_suggest_expand) {
            expand = false;
            toggleSuggest();
        }
    }

}
