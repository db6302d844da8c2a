/*
 * Turns Yunxin IMMessage objects into the app's Message2 rows and stores them, calling back once
 * the row is written. Every public convert method funnels into convertMessage; they differ only in
 * the status string and in whether the timestamp is given or taken from the message time.
 * convertMessage builds a Handler on the caller's thread, runs the mapping and the
 * insert-or-update on a single static worker thread, and then posts back so
 * ConvertCallback.onConverted runs on the caller's Looper. Rows are matched by message uuid: a new
 * uuid is inserted, and a known one is updated keeping its stored timestamp and file id.
 */
package com.ralvilin.doctor.activity.conversation.message;

import android.os.Handler;

import com.ralvilin.doctor.activity.conversation.bean.AudioInfo;
import com.ralvilin.doctor.activity.conversation.bean.FileInfo;
import com.ralvilin.doctor.activity.conversation.bean.ImageInfo;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.UserInfo2;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SessionManager;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <strong>Message Converter</strong>
 *
 * <p>
 * Convert messages.Now it can convert Yunxin message to the app's message.
 * </p>
 */
public class MessageConverter {
    private static Logger log = LoggerFactory.getLogger(MessageConverter.class);

    private static MessageConverter instance;

    /** One worker, so a message's conversions (sending, then success) store in the order asked. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Return an instance of {@link MessageConverter}.
     *
     * @return the single instance.
     */
    public static MessageConverter getInstance() {
        // Lazily created without locking; instances hold no fields of their own, and the shared
        // state is the static worker.
        if (instance == null) {
            instance = new MessageConverter();
        }
        return instance;
    }


    /**
     * Convert a Yunxin message with the status "success".
     *
     * @param im yunxin message
     */
    public void convert(IMMessage im, String fileId, long timestamp, final ConvertCallback callback) {
        log.debug("Convert yunxin message.");
        // Uses the caller's timestamp, unlike convertSuccess, which takes im.getTime();
        // MediaMessageSender passes the pending message's timestamp here.
        convertMessage(im, "success", fileId, timestamp, callback);
    }

    public void convertSuccess(IMMessage im, String fileId, final ConvertCallback callback) {
        // Status "success" with the message's own time as the timestamp, via convertWithStatus.
        log.debug("Convert yunxin message.");
        convertWithStatus(im, "success", fileId, callback);
    }

    /**
     * Builds a Message2 on the worker thread, inserts it or updates the row with the same uuid, then
     * calls back. Must be called on a thread with a Looper: the Handler binds to it and the
     * callback runs there. Any exception is only logged, and the callback never fires.
     */
    public void convertMessage(final IMMessage im, final String status, final String fileId, final long timestamp, final ConvertCallback callback) {
        // Filled on the worker thread and read by the handler after the post, so the callback sees
        // the finished object.
        final Message2 converted = new Message2();
        // Created before the work is queued so it binds to the caller's Looper; the posted code is
        // ignored, and each post means one finished conversion.
        final Handler handler = new Handler() {
            @Override
            public void dispatchMessage(android.os.Message msg) {
                super.dispatchMessage(msg);
                callback.onConverted(converted);
            }
        };
        // Read on the calling thread. The worker compares the sender account with this profile's
        // doctor id, so a null profile with a non-null sender account throws inside the worker and
        // the callback does not fire.
        final DoctorInfo doctor = SessionManager.getUserProfile(App.getInstance());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    JSONObject jextra = new JSONObject();
                    // Each remote extension entry is copied into one JSON object that each branch
                    // stores as a string under "extra"; with no extension it is stored as "{}".
                    Map<String, Object> extra = im.getRemoteExtension();
                    if (null != extra) {
                        for (String key : extra.keySet()) {
                            jextra.put(key, extra.get(key));
                        }
                    }
                    // The nick is replaced by the profile name only for messages sent from the
                    // logged-in doctor's account.
                    String doctorName = im.getFromNick();
                    if (im.getFromAccount() != null && im.getFromAccount().equals(doctor.getDoctorId())) {
                        doctorName = doctor.getDoctorName();
                    }

                    Message2 first = null;
                    // Rows already stored under this uuid decide between insert and update below,
                    // and for images and videos they supply the thumbnail of a locally sent row.
                    List<Message2> messages = SessionManager.getDataManager().getMessageDao().findByUuid(im.getUuid());
                    UserInfo2 userInfo2 = new UserInfo2();
                    // The icon comes from the "ICON" extension entry, or an empty string when
                    // there is no extension; the value is cast to String.
                    userInfo2.setUserId(im.getFromAccount())
                            .setName(doctorName)
                            .setIcon(extra != null ? (String) extra.get("ICON") : "");
                    if (im.getMsgType() == MsgTypeEnum.text) {
                        json.put("content", im.getContent()).put("extra", jextra.toString());
                        // fileId "local" marks rows created from this device as read, and anything
                        // else is unread. Direction is "in" only for incoming messages and "to"
                        // otherwise.
                        converted.setRoomId(im.getUuid())
                                .setSessionId(im.getSessionId())
                                .setPlatform("yun")
                                .setContentJson(json.toString())
                                .setMsgType("text")
                                .setReadStatus("local".equals(fileId) ? "read" : "unread")
                                .setStatus(status)
                                .setFileId(fileId)
                                .setDirection(im.getDirect() == MsgDirectionEnum.In ? "in" : "to")
                                .setTimestamp(timestamp)
                                .setChatType("group")
                                .setSender(userInfo2)
                                .setData("");
                    } else if (im.getMsgType() == MsgTypeEnum.audio) {
                        AudioAttachment attachment = (AudioAttachment) im.getAttachment();
                        log.debug("Attach message download status is {}.", im.getAttachStatus());
                        // Audio data is inlined as Base64 only when the attachment has been
                        // transferred; otherwise data is empty.
                        String content = AttachStatusEnum.transferred == im.getAttachStatus() ? ChatMessageManager.getInstance().encodeFileToBase64(attachment.getPath()) : "";
                        json.put("content", attachment.getPath()).put("extra", jextra.toString());
                        AudioInfo audioInfo = new AudioInfo();
                        audioInfo.setUrl(attachment.getUrl())
                                .setLocalPath(attachment.getPath())
                                .setDuration(attachment.getDuration());
                        converted.setRoomId(im.getUuid())
                                .setSessionId(im.getSessionId())
                                .setPlatform("yun")
                                .setContentJson(json.toString())
                                .setMsgType("audio")
                                .setReadStatus("local".equals(fileId) ? "read" : "unread")
                                .setFileId(fileId)
                                .setListenStatus("unlisten")
                                .setAttachment(im.getAttachment().toJson(false))
                                .setAttachStatus(ChatMessageManager.getInstance().toAttachStatusName(im.getAttachStatus().name()))
                                .setStatus(status)
                                .setDirection(im.getDirect() == MsgDirectionEnum.In ? "in" : "to")
                                .setTimestamp(timestamp)
                                .setChatType("group")
                                .setSender(userInfo2)
                                .setAudio(audioInfo)
                                .setData(content);
                    } else if (im.getMsgType() == MsgTypeEnum.image) {
                        ImageAttachment attachment = (ImageAttachment) im.getAttachment();
                        log.debug("Attach image message download status is {}.", im.getAttachStatus());
                        String content = "";
                        // Image data uses the full file, or the thumbnail when the path is null,
                        // and only after transfer; before that it is an empty string.
                        if (AttachStatusEnum.transferred == im.getAttachStatus()) {
                            content = ChatMessageManager.getInstance().encodeCompressedBase64(null != attachment.getPath() ? attachment.getPath() : attachment.getThumbPath());
                        }
                        json.put("content", attachment.getPath()).put("extra", jextra.toString());
                        if (messages.size() > 0) {
                            first = messages.get(0);
                        }
                        FileInfo fileInfo = new FileInfo();
                        // The thumbnail falls back to the full path when the SDK has none. If the
                        // stored row was sent locally, its thumbnail path wins: a local row with
                        // thumb /a/t.jpg keeps /a/t.jpg even when the SDK reports another path.
                        fileInfo.setUrl(attachment.getUrl())
                                .setLocalPath(attachment.getPath())
                                .setThumbLocalPath(null != attachment.getThumbPath() ? attachment.getThumbPath() : attachment.getPath());
                        // Set same thumbnails.
                        if (null != first && "local".equals(first.getFileId())) {
                            fileInfo.setThumbLocalPath(first.getFile().getThumbLocalPath());
                        }
                        converted.setRoomId(im.getUuid())
                                .setSessionId(im.getSessionId())
                                .setPlatform("yun")
                                .setContentJson(json.toString())
                                .setMsgType("image")
                                .setReadStatus("local".equals(fileId) ? "read" : "unread")
                                .setFileId(fileId)
                                .setAttachment(im.getAttachment().toJson(false))
                                .setAttachStatus(ChatMessageManager.getInstance().toAttachStatusName(im.getAttachStatus().name()))

                                .setStatus(status)
                                .setDirection(im.getDirect() == MsgDirectionEnum.In ? "in" : "to")
                                .setTimestamp(timestamp)
                                .setChatType("group")
                                .setSender(userInfo2)
                                .setFile(fileInfo)
                                .setData(content);
                    } else if (im.getMsgType() == MsgTypeEnum.video) {
                        VideoAttachment attachment = (VideoAttachment) im.getAttachment();
                        log.debug("Attach video message download status is {}.", im.getAttachStatus());
                        json.put("content", attachment.getPath()).put("extra", jextra.toString());

                        if (messages.size() > 0) {
                            first = messages.get(0);
                        }
                        // Video details go into an ImageInfo set with setImage, which is why
                        // MediaMessageSender reads a video's path from getImage(); data is null
                        // rather than Base64.
                        ImageInfo videoInfo = new ImageInfo();
                        videoInfo.setUrl(attachment.getUrl())
                                .setLocalPath(attachment.getPath())
                                .setThumbLocalPath(null != attachment.getThumbPath() ? attachment.getThumbPath() : attachment.getPath());
                        // As for images, a locally sent row's thumbnail replaces the one from the
                        // SDK.
                        if (null != first && "local".equals(first.getFileId())) {
                            videoInfo.setThumbLocalPath(first.getImage().getThumbLocalPath());
                        }
                        converted.setRoomId(im.getUuid())
                                .setSessionId(im.getSessionId())
                                .setPlatform("yun")
                                .setContentJson(json.toString())
                                .setMsgType("video")
                                .setReadStatus("local".equals(fileId) ? "read" : "unread")
                                .setFileId(fileId)
                                .setAttachment(im.getAttachment().toJson(false))
                                .setAttachStatus(ChatMessageManager.getInstance().toAttachStatusName(im.getAttachStatus().name()))
                                .setStatus(status)
                                .setDirection(im.getDirect() == MsgDirectionEnum.In ? "in" : "to")
                                .setTimestamp(timestamp)
                                .setChatType("group")
                                .setSender(userInfo2)
                                .setImage(videoInfo)
                                .setData(null);
                    } else if (im.getMsgType() == MsgTypeEnum.tip) {
                        //Do nothing now.
                    }
                    // Store message.
                    if (messages.size() == 0) {
                        SessionManager.getDataManager().getMessageDao().insert(converted);
                    } else {
                        // The stored row keeps its timestamp and file id, and the callback sees
                        // the same ones.
                        converted.setTimestamp(messages.get(0).getTimestamp()).setFileId(messages.get(0).getFileId());
                        // For example, a row inserted while sending with timestamp 1000 and fileId
                        // "local" is later updated on success with 1000 and "local" kept, whatever
                        // timestamp this call was given.
                        SessionManager.getDataManager().getMessageDao().update(converted);
                    }
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    log.error("Exception", e);
                }
            }

        };
        // Database work runs off the calling thread, one conversion at a time.
        worker.execute(runnable);
    }

    /**
     * Uses the IMMessage's own time as the timestamp; on an update the stored timestamp still
     * wins.
     */
    public void convertWithStatus(IMMessage im, String status, String fileId, final ConvertCallback callback) {
        log.debug("Convert yunxin message.Status is {}.", status);
        convertMessage(im, status, fileId, im.getTime(), callback);
    }

    /**
     * Receives the stored Message2 on the Looper thread that called convertMessage;
     * MediaMessageSender uses it only to post status codes.
     */
    public interface ConvertCallback {
        void onConverted(Message2 message);
    }
}
