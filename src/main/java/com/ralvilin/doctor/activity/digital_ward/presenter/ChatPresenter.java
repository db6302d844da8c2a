/*
 * Drives one ward chat. attachView registers three NIM observers and detachView removes them;
 * getPatient or loadConversation must run first, because the conversation id they set is what
 * every filter and send uses. A sent message takes one path: send builds its extension, stores the
 * row as sending and shows it, hands it to MsgService, then stores it again as success or fail.
 * Received messages and status events also store the row and reload the list. So the message
 * store, keyed by NIM uuid, is the state shared by the observers, send and resend.
 */
package com.ralvilin.doctor.activity.digital_ward.presenter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.util.DiffUtil;
import android.text.TextUtils;
import android.widget.Toast;

import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.ralvilin.doctor.activity.consultation_info.view.AddDoctor2AVChatActivity;
import com.ralvilin.doctor.activity.conversation.bean.AdapterMsg;
import com.ralvilin.doctor.activity.conversation.bean.AudioInfo;
import com.ralvilin.doctor.activity.conversation.bean.ContentInfo;
import com.ralvilin.doctor.activity.conversation.bean.ExtraInfo;
import com.ralvilin.doctor.activity.conversation.bean.ImageInfo;
import com.ralvilin.doctor.activity.conversation.bean.UserInfo2;
import com.ralvilin.doctor.activity.conversation.bean.VideoInfo;
import com.ralvilin.doctor.activity.digital_ward.ChatContract;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.WardConversation;
import com.ralvilin.doctor.activity.digital_ward.view.ChatGroupActivity;
import com.ralvilin.doctor.activity.digital_ward.view.PatientEMRActivity;
import com.ralvilin.doctor.activity.medical_book.MedicalBookActivity;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.RxSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ward chat over NIM team sessions. Every message sent or received in the conversation is
 * kept as an AdapterMsg in the message store; the list shown is the store's list for the
 * conversation, handed to the view with the diff against what it showed before. The patient
 * comes from the screen's extras or the patient store and is refreshed from the server; a doctor
 * no longer in a patient's team ("DPA") is told so.
 */
public class ChatPresenter implements ChatContract.Presenter {

    private static final Logger logger = LoggerFactory.getLogger(ChatPresenter.class);

    /**
     * Null before attachView and after detachView. getPatient calls getActivity2 on it without a
     * check, so it must run after attachView.
     */
    private ChatContract.View view;
    /**
     * The NIM team session id. While it is null, isOfConversation rejects every message and
     * loadMessages does nothing.
     */
    private String conversationId;
    /**
     * Only "DPA" selects the patient-team side; any other value, null included, is treated as the
     * ward (DDA) side by every check here.
     */
    private String chatFrom;
    private Patient patient;

    /**
     * A status change of one of this conversation's messages rewrites its stored row. The list
     * refreshes without scrolling, so an update does not jump the view.
     */
    private final Observer<IMMessage> statusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage message) {
            if (isOfConversation(message)) {
                store(toAdapterMsg(message));
                loadMessages(false);
            }
        }
    };

    private final Observer<List<IMMessage>> receiveObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // One batch can mix sessions. For example, a batch of three with one matching message
            // gives one store, one unread clear and one scrolled reload; with no match nothing
            // happens.
            boolean received = false;
            for (IMMessage message : messages) {
                if (isOfConversation(message)) {
                    store(toAdapterMsg(message));
                    received = true;
                }
            }
            if (received) {
                AppComponent.getInstance().getChatManager().clearUnreadCount(conversationId);
                loadMessages(true);
            }
        }
    };

    private final Observer<AttachmentProgress> progressObserver = new Observer<AttachmentProgress>() {
        @Override
        public void onEvent(AttachmentProgress progress) {
            // Progress events are not filtered by conversation; each one goes to the view as it
            // arrives.
            if (view != null) {
                view.updateAttachmentProgress(progress);
            }
        }
    };

    @Override
    public void attachView(ChatContract.View view) {
        this.view = view;
        // The observers are fields, so the same instances are passed to register here and to
        // unregister in detachView.
        observe(true);
    }

    @Override
    public void detachView() {
        // The observers are removed before view is cleared. A callback already under way then
        // finds view null, and loadMessages returns early.
        observe(false);
        view = null;
    }

    private void observe(boolean register) {
        MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
        service.observeMsgStatus(statusObserver, register);
        service.observeReceiveMessage(receiveObserver, register);
        service.observeAttachmentProgress(progressObserver, register);
    }

    private boolean isOfConversation(IMMessage message) {
        return message != null && conversationId != null && conversationId.equals(message.getSessionId());
    }

    @Override
    public Patient getPatient(String chatFrom, final String conversationId) {
        // Both fields are set first, because buildExtension, the response callback below and
        // loadMessages read them.
        this.chatFrom = chatFrom;
        this.conversationId = conversationId;
        Activity activity = view.getActivity2();
        patient = (Patient) activity.getIntent().getSerializableExtra("patient_bean");
        if (patient == null) {
            // Without an intent extra, the first stored patient with the same conversation id is
            // used. With no match, patient stays null and null is returned.
            for (Patient stored : AppComponent.getInstance().getPatientStore().loadPatients(true)) {
                if (TextUtils.equals(conversationId, stored.conversationId)) {
                    patient = stored;
                    break;
                }
            }
        }
        // The server's copy replaces the one shown, and tells whether the doctor is still in the
        // patient's team.
        ApiClient.create(BindApiService.class)
                .getPatient(TextUtils.equals("DPA", chatFrom) ? "patient" : "ward", conversationId)
                .compose(RxSchedulers.<BaseResponse<Patient>>applySchedulers())
                .compose(view.<BaseResponse<Patient>>bindToLife())
                .subscribe(new ResponseCallback<BaseResponse<Patient>>() {
                    @Override
                    protected void onResult(BaseResponse<Patient> response) {
                        // A null payload or a detached view drops the answer, and the local
                        // patient stays as it was.
                        if (response.data == null || view == null) {
                            return;
                        }
                        patient = response.data;
                        // Fills the id the server copy may lack, so the cached patient and the one
                        // later put into intents carry it.
                        if (patient.conversationId == null) {
                            patient.conversationId = conversationId;
                        }
                        if (TextUtils.equals("DPA", ChatPresenter.this.chatFrom)) {
                            // Only the patient-team side caches the server copy, keyed by
                            // conversation id.
                            AppComponent.getInstance().getPatientCache().savePatient(conversationId, patient);
                        }
                        view.showPatientInfo(patient);
                        // On the DPA side, a false doctorIsInGroup means the doctor is no longer
                        // in the patient's team; the ward side never shows this.
                        if (TextUtils.equals("DPA", ChatPresenter.this.chatFrom) && !patient.doctorIsInGroup) {
                            view.showOutOfMedicalTeam();
                        }
                    }
                });
        // Returns the local copy at once. The server copy arrives later through showPatientInfo,
        // so the caller's object and the shown one can differ.
        return patient;
    }

    @Override
    public void loadConversation(String conversationId) {
        this.conversationId = conversationId;
        // Opening a conversation counts its messages as read. Unlike getPatient, this sets only
        // the id, not chatFrom or patient.
        AppComponent.getInstance().getChatManager().clearUnreadCount(conversationId);
    }

    @Override
    public void loadMessages(boolean scrollEnd) {
        if (view == null || conversationId == null) {
            return;
        }
        // A snapshot copy, so setMessages below cannot alter the old side of the diff.
        final List<AdapterMsg> oldList = new ArrayList<>(view.getMessages());
        // The store decides the list: whatever queryByChatId returns, in its order, replaces what
        // was shown.
        final List<AdapterMsg> newList = AppComponent.getInstance().getMessageDao().queryByChatId(conversationId);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                // Rows match by NIM uuid; a row whose id changed shows up as one removal plus one
                // insertion.
                return TextUtils.equals(oldList.get(oldPosition).messageId, newList.get(newPosition).messageId);
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                AdapterMsg before = oldList.get(oldPosition);
                AdapterMsg after = newList.get(newPosition);
                // Only these four values are compared, so a change to text or attachment paths
                // alone does not redraw a row.
                return TextUtils.equals(before.messageStatus, after.messageStatus)
                        && TextUtils.equals(before.attachStatus, after.attachStatus)
                        && TextUtils.equals(before.audioListen, after.audioListen)
                        && before.time == after.time;
            }
        });
        // The data is replaced before refreshMsgList, so the adapter already holds the new list
        // when the diff is applied.
        view.setMessages(newList);
        view.refreshMsgList(scrollEnd, result);
    }

    @Override
    public void sendText(String text, String extra) {
        // Null or empty text sends nothing and stores nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        send(MessageBuilder.createTextMessage(conversationId, SessionTypeEnum.Team, text), extra, false);
    }

    @Override
    public void sendVoice(String path, int seconds, String extra) {
        File file = new File(path);
        // A missing voice file is only logged; no failed row is stored.
        if (!file.exists()) {
            logger.debug("Voice file {} is missing.", path);
            return;
        }
        // The duration is converted from seconds to milliseconds as a long. For example, 7 becomes
        // 7000L.
        send(MessageBuilder.createAudioMessage(conversationId, SessionTypeEnum.Team, file, seconds * 1000L), extra, false);
    }

    @Override
    public void sendMedia(boolean original, List<String> images, List<String> videos) {
        // Each path becomes its own message, images before videos, each with an empty extra, so
        // only the base extension goes with it.
        if (images != null) {
            for (String path : images) {
                File file = new File(path);
                send(MessageBuilder.createImageMessage(conversationId, SessionTypeEnum.Team, file, file.getName()), "", false);
            }
        }
        if (videos != null) {
            for (String path : videos) {
                File file = new File(path);
                // A video goes out with duration 0 and size 0×0, named after its file.
                send(MessageBuilder.createVideoMessage(conversationId, SessionTypeEnum.Team, file, 0L, 0, 0,
                        file.getName()), "", false);
            }
        }
    }

    @Override
    public void resendMessage(final AdapterMsg message) {
        if (message == null) {
            return;
        }
        List<String> uuids = new ArrayList<>();
        uuids.add(message.messageId);
        // A message still in the IM store is resent as it is; with resend true, send keeps its
        // existing extension. A failed lookup, an empty result or an exception all fall back to
        // rebuildAndSend.
        NIMClient.getService(MsgService.class).queryMessageListByUuid(uuids)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    @Override
                    public void onSuccess(List<IMMessage> found) {
                        if (found != null && !found.isEmpty()) {
                            send(found.get(0), "", true);
                        } else {
                            rebuildAndSend(message);
                        }
                    }

                    @Override
                    public void onFailed(int code) {
                        rebuildAndSend(message);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        rebuildAndSend(message);
                    }
                });
    }

    /**
     * A failed message the IM store no longer holds is sent again as a new message of the same
     * kind; the failed row makes way for it.
     */
    private void rebuildAndSend(AdapterMsg message) {
        // Only text, image, audio and video rows can be rebuilt, and media only when a local path
        // is stored. Any other row is left untouched and nothing is sent.
        IMMessage im = null;
        if (AdapterMsg.TYPE_TEXT.equals(message.messageType) && message.contentInfo != null) {
            im = MessageBuilder.createTextMessage(conversationId, SessionTypeEnum.Team, message.contentInfo.content);
        } else if (AdapterMsg.TYPE_IMAGE.equals(message.messageType) && message.imageInfo != null
                && message.imageInfo.getLocalPath() != null) {
            File file = new File(message.imageInfo.getLocalPath());
            im = MessageBuilder.createImageMessage(conversationId, SessionTypeEnum.Team, file, file.getName());
        } else if (AdapterMsg.TYPE_AUDIO.equals(message.messageType) && message.audioInfo != null
                && message.audioInfo.getLocalPath() != null) {
            // The duration comes from the stored audio info, not from the file.
            im = MessageBuilder.createAudioMessage(conversationId, SessionTypeEnum.Team,
                    new File(message.audioInfo.getLocalPath()), message.audioInfo.getDuration());
        } else if (AdapterMsg.TYPE_VIDEO.equals(message.messageType) && message.videoInfo != null
                && message.videoInfo.localPath != null) {
            File file = new File(message.videoInfo.localPath);
            im = MessageBuilder.createVideoMessage(conversationId, SessionTypeEnum.Team, file, 0L, 0, 0, file.getName());
        }
        if (im == null) {
            return;
        }
        // The stored row takes the new uuid before send, so store() finds and updates it instead
        // of adding a second row.
        AppComponent.getInstance().getMessageDao().updateMessageId(message.messageId, im.getUuid());
        // Sent with an empty extra, so the new message carries only the base extension, built from
        // the current chatFrom and patient.
        send(im, "", false);
    }

    private void send(final IMMessage message, String extra, boolean resend) {
        if (!resend) {
            // A new message gets its extension from chatFrom and patient as they are now; a resent
            // one keeps the extension it already has.
            message.setRemoteExtension(buildExtension(extra));
        }
        message.setStatus(MsgStatusEnum.sending);
        // The row is stored as sending and shown, scrolled to the end, before the network call, so
        // it appears at once.
        store(toAdapterMsg(message));
        loadMessages(true);
        NIMClient.getService(MsgService.class).sendMessage(message, resend).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                message.setStatus(MsgStatusEnum.success);
                store(toAdapterMsg(message));
                loadMessages(true);
            }

            @Override
            public void onFailed(int code) {
                logger.debug("Send message failed, code {}.", code);
                // On failure the row stays, marked failed, which is what resendMessage later works
                // from; the list refreshes without scrolling.
                message.setStatus(MsgStatusEnum.fail);
                store(toAdapterMsg(message));
                loadMessages(false);
            }

            @Override
            public void onException(Throwable exception) {
                // Same outcome as onFailed; only the log entry differs.
                logger.error("Send message failed.", exception);
                message.setStatus(MsgStatusEnum.fail);
                store(toAdapterMsg(message));
                loadMessages(false);
            }
        });
    }

    /**
     * What the other side shows with a message: where it was written (DDA or DPA), the patient it
     * is about, and any fields the caller adds as a JSON object.
     */
    private Map<String, Object> buildExtension(String extra) {
        ExtraInfo info = new ExtraInfo();
        // Any chatFrom other than "DPA" marks the message as DDA.
        info.MSG_LOCATE = TextUtils.equals("DPA", chatFrom) ? ContentInfo.MSG_LOCATE_DPA : ContentInfo.MSG_LOCATE_DDA;
        // Without a patient, the name and bed-number fields are left unset.
        if (patient != null) {
            info.PATIENT_NAME = patient.patientName;
            info.PATIENT_BED_NO = patient.patientBedNo;
        }
        // Copied into a new HashMap so the caller's keys can be added to it.
        Map<String, Object> extension = new HashMap<>(info.toMap());
        if (!TextUtils.isEmpty(extra)) {
            try {
                // Caller keys are put after the base fields, so a caller key that equals a base
                // key replaces it. Text that is not a JSON object is logged and only the base
                // fields are sent.
                JSONObject json = new JSONObject(extra);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extension.put(key, json.get(key));
                }
            } catch (Exception e) {
                logger.error("Extra is not a JSON object: {}", extra);
            }
        }
        return extension;
    }

    /**
     * Inserts the message, or updates it when its id is already stored.
     */
    private void store(AdapterMsg message) {
        // Every send step and every observer event passes through here. A message going from
        // sending to success therefore rewrites one row instead of adding rows.
        if (AppComponent.getInstance().getMessageDao().queryByMessageId(message.messageId).isEmpty()) {
            AppComponent.getInstance().getMessageDao().insert(message);
        } else {
            AppComponent.getInstance().getMessageDao().update(message);
        }
    }

    private AdapterMsg toAdapterMsg(IMMessage im) {
        AdapterMsg msg = new AdapterMsg();
        msg.messageId = im.getUuid();
        msg.adapterType = AdapterMsg.ADAPTER_YUN;
        msg.sessionId = im.getSessionId();
        msg.time = im.getTime();
        // A team session maps to group; any other session type maps to single.
        msg.sessionType = im.getSessionType() == SessionTypeEnum.Team ? AdapterMsg.SESSION_GROUP : AdapterMsg.SESSION_SINGLE;
        boolean out = im.getDirect() == MsgDirectionEnum.Out;
        msg.direct = out ? AdapterMsg.DIRECT_TO : AdapterMsg.DIRECT_IN;
        // Outgoing messages count as local and read; incoming ones count as remote and unread.
        msg.messageSource = out ? AdapterMsg.SOURCE_LOCAL : AdapterMsg.SOURCE_REMOTE;
        msg.messageRead = out ? AdapterMsg.STATUS_READ : AdapterMsg.STATUS_UNREAD;
        MsgStatusEnum status = im.getStatus();
        // Any status other than fail or sending maps to success.
        msg.messageStatus = status == MsgStatusEnum.fail ? AdapterMsg.STATUS_FAIL
                : status == MsgStatusEnum.sending ? AdapterMsg.STATUS_SENDING : AdapterMsg.STATUS_SUCCESS;
        AttachStatusEnum attachStatus = im.getAttachStatus();
        // A null attachment status, or any value not listed, maps to ATTACH_DEF.
        msg.attachStatus = attachStatus == null ? AdapterMsg.ATTACH_DEF
                : attachStatus == AttachStatusEnum.transferred ? AdapterMsg.ATTACH_SUCCESS
                : attachStatus == AttachStatusEnum.transferring ? AdapterMsg.ATTACH_TRANSFERRING
                : attachStatus == AttachStatusEnum.fail ? AdapterMsg.ATTACH_FAIL : AdapterMsg.ATTACH_DEF;

        ExtraInfo extra = ExtraInfo.fromMap(im.getRemoteExtension());
        msg.contentInfo = new ContentInfo(im.getContent(), extra);
        msg.messageLocate = extra.MSG_LOCATE;
        // For outgoing messages, the logged-in user's id is used when set, otherwise the NIM
        // from-account. The icon comes from the extension in every case.
        String account = out && !TextUtils.isEmpty(SessionManager.userId) ? SessionManager.userId : im.getFromAccount();
        msg.userInfo = new UserInfo2().setUserId(account)
                .setName(out ? AppComponent.username : im.getFromNick())
                .setIcon(extra.ICON);

        MsgAttachment attachment = im.getAttachment();
        switch (im.getMsgType()) {
            case image:
                msg.messageType = AdapterMsg.TYPE_IMAGE;
                // The instanceof checks leave the info field null when the attachment is missing
                // or of another class.
                if (attachment instanceof ImageAttachment) {
                    ImageAttachment image = (ImageAttachment) attachment;
                    msg.imageInfo = new ImageInfo().setLocalPath(image.getPath())
                            .setThumbLocalPath(image.getThumbPath()).setUrl(image.getUrl());
                }
                break;
            case audio:
                msg.messageType = AdapterMsg.TYPE_AUDIO;
                // Your own voice messages start as listened and received ones as unlistened; a
                // stored listened state overrides this below.
                msg.audioListen = out ? AdapterMsg.STATUS_LISTEN : AdapterMsg.STATUS_UNLISTEN;
                if (attachment instanceof AudioAttachment) {
                    AudioAttachment audio = (AudioAttachment) attachment;
                    msg.audioInfo = new AudioInfo().setLocalPath(audio.getPath()).setUrl(audio.getUrl())
                            .setDuration(audio.getDuration());
                }
                break;
            case video:
                msg.messageType = AdapterMsg.TYPE_VIDEO;
                if (attachment instanceof VideoAttachment) {
                    VideoAttachment video = (VideoAttachment) attachment;
                    // The thumbnail path starts as null and is filled from the stored row below
                    // when one exists.
                    msg.videoInfo = new VideoInfo(video.getUrl(), video.getPath(), null);
                }
                break;
            case custom:
                msg.messageType = AdapterMsg.TYPE_CUSTOM;
                // A custom attachment is stored as the JSON its toJson(false) produces.
                msg.attachment = attachment == null ? null : attachment.toJson(false);
                break;
            case tip:
                msg.messageType = AdapterMsg.TYPE_TIP;
                break;
            default:
                // Text and any type not listed above fall back to text.
                msg.messageType = AdapterMsg.TYPE_TEXT;
                break;
        }
        // A stored message keeps what it learned since, such as a thumbnail made for it or its
        // listen state.
        List<AdapterMsg> stored = AppComponent.getInstance().getMessageDao().queryByMessageId(msg.messageId);
        if (!stored.isEmpty()) {
            AdapterMsg before = stored.get(0);
            // Without a video attachment of its own, the message takes the stored videoInfo whole;
            // with one, it keeps only the stored thumbnail path.
            if (msg.videoInfo == null) {
                msg.videoInfo = before.videoInfo;
            } else if (before.videoInfo != null && before.videoInfo.thumLocalPath != null) {
                msg.videoInfo.thumLocalPath = before.videoInfo.thumLocalPath;
            }
            // The listen state only moves toward listened: a stored STATUS_LISTEN always wins over
            // a freshly built STATUS_UNLISTEN.
            if (AdapterMsg.STATUS_LISTEN.equals(before.audioListen)) {
                msg.audioListen = before.audioListen;
            }
            msg.fileBase64 = before.fileBase64;
        }
        return msg;
    }

    @Override
    public void openMedicalRecord() {
        // Needs an attached view and a patient, which getPatient sets.
        if (view == null || patient == null) {
            return;
        }
        Activity activity = view.getActivity2();
        Intent intent;
        if (TextUtils.equals("DPA", chatFrom)) {
            intent = new Intent(activity, MedicalBookActivity.class);
            intent.putExtra("type", Patient.TYPE_PATIENT);
            // An open medical book is brought back to the front with this patient.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent = new Intent(activity, PatientEMRActivity.class);
            String type = activity.getIntent().getStringExtra("type");
            // A missing or empty type on this screen's intent falls back to the in-patient ward
            // type.
            intent.putExtra("type", TextUtils.isEmpty(type) ? Patient.TYPE_INPATIENT_WARD : type);
            intent.putExtra("show_connect_btn", false);
        }
        intent.putExtra("patient_bean", patient);
        intent.putExtra("type_sensorsdata", view.getSourceType());
        activity.startActivity(intent);
    }

    @Override
    public void createGroup() {
        if (view == null) {
            return;
        }
        Activity activity = view.getActivity2();
        Intent intent = new Intent(activity, ChatGroupActivity.class);
        intent.putExtra("conversationId", conversationId);
        // The ward group this screen was opened with, if any, is passed on to the group screen.
        WardConversation department = (WardConversation) activity.getIntent().getSerializableExtra("department");
        if (department != null) {
            intent.putExtra("department", department);
        }
        activity.startActivity(intent);
    }

    @Override
    public void startAVChat() {
        if (view == null) {
            return;
        }
        Activity activity = view.getActivity2();
        // While a call is active, a new one is refused with a toast.
        if (AVChatHelper.getInstance().isControlEnabled()) {
            Toast.makeText(activity, "正在通话中", Toast.LENGTH_SHORT).show();
            return;
        }
        // The video call picker of the consultation, for the doctors of this bed's group.
        Intent intent = new Intent(activity, AddDoctor2AVChatActivity.class);
        intent.putExtra("type", "yunxin");
        // The conversation id is passed as the consultation id.
        intent.putExtra("consultationId", conversationId);
        activity.startActivity(intent);
    }
}
