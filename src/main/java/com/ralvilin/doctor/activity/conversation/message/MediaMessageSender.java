/*
 * Sends a session's queued pictures and videos to the Yunxin service, one at a time per session.
 * sendPendingMessages posts to the main thread, where sendPending checks a per-session busy flag
 * in sessionStatus. If the session is idle, sendNextMessage loads the pending messages, marks the
 * session busy and hands the first one to sendPictures or sendVideos. Those build an extension map
 * from the doctor profile and the message's extra, send through MessageProxy, and turn each SDK
 * callback into a MessageConverter conversion whose completion posts a status code to a handler.
 * Code 1 broadcasts a list refresh for the consultation, and code -1 clears the busy flag and
 * starts the next send.
 */
package com.ralvilin.doctor.activity.conversation.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garlatro.yunxinkit.avchat.MessageProxy;
import com.garlatro.yunxinkit.avchat.RequestCallback2;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.MessageContent.ExtraInfo;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <strong>Media Message Sender</strong>
 * <p>
 * This provide support when sending videos and pictures.
 * </p>
 */
public class MediaMessageSender {
    /**
     * The handler is bound to the main Looper, whichever thread first calls getInstance; sends
     * start there.
     */
    private static Logger log = LoggerFactory.getLogger(MediaMessageSender.class);

    /**
     * Per-session busy flag keyed by session id: true while a send started by sendNextMessage is
     * in flight, false or absent when the next pending message may go. It is static and is created
     * only in getInstance, in the same step as the instance.
     */
    private static Map<String, Boolean> sessionStatus;

    private static MediaMessageSender instance;

    /**
     * This handler is the only route into sendPending, so the whole chain down to sendPictures and
     * sendVideos runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Return an instance of {@link MediaMessageSender}.
     *
     * @return the single instance.
     */
    public static MediaMessageSender getInstance() {
        // Lazy creation without locking; the map is created together with the instance, so it
        // exists for any instance obtained here.
        if (instance == null) {
            instance = new MediaMessageSender();
            sessionStatus = new HashMap<>();
        }
        return instance;
    }

    /**
     * Sends one pending picture from the file's local path. It is reached only through
     * sendNextMessage, which has already marked the session busy; a null message sends nothing.
     */
    private synchronized void sendPictures(Message2 message) {
        if (null != message) {
            log.debug("Send pictures messages.Path is {}.", message.getFile().getLocalPath());
            try {
                // Profile fields for the extension; with no stored profile, hospital and icon go
                // out as empty strings and the from account is left as the SDK set it.
                final DoctorInfo doctor = SessionManager.getUserProfile(App.getInstance());
                ExtraInfo extraInfo = new ExtraInfo();
                if (null != doctor) {
                    extraInfo.setHospital(doctor.getHospitalName())
                            .setIcon(doctor.getAvatarUrl());
                } else {
                    extraInfo.setHospital("")
                            .setIcon("");
                }
                // The value is final so the status handler can put it into the refresh broadcast.
                // appliedId and consultationId are copied from the pending message's own extra,
                // which must be present, or the catch below logs and skips the send.
                final String consultationId = message.getMessageContent().getExtra().getConsultationId();
                extraInfo.setAppliedId(message.getMessageContent().getExtra().getAppliedId())
                        .setConsultationId(consultationId);
                // No Looper is passed, so the handler binds to the current thread's Looper, which
                // is the main one here, and posted codes are handled there. Code 0 from onSent
                // matches neither branch and does nothing.
                final Handler statusHandler = new Handler() {
                    @Override
                    public void dispatchMessage(android.os.Message msg) {
                        super.dispatchMessage(msg);
                        // On failure the entry keyed by the session id is set idle, and sending
                        // resumes for that same key.
                        if (msg.what == -1) {
                            sessionStatus.put(message.getSessionId(), false);
                            sendPendingMessages(message.getSessionId());
                        }
                        // Code 1 follows the "sending" conversion in onSuccess: the list is told
                        // to refresh for this consultation, e.g. consultationId "c7" goes out as
                        // data.consultationId = "c7" under the refresh action.
                        if (msg.what == 1) {
                            //Broadcast to update the message list.
                            Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM);
                            Bundle bundle = new Bundle();
                            bundle.putString("consultationId", consultationId);
                            intent.putExtra("data", bundle);
                            App.getInstance().sendBroadcast(intent);
                        }
                    }
                };
                // The four callbacks end the flow differently: only onFailed restarts the queue,
                // onException just clears the busy flag, and onSuccess and onSent only store and
                // refresh.
                MessageProxy.getInstance().sendImage(message.getSessionId(),
                        new File(message.getFile().getLocalPath()),
                        null, extraInfo.toMap(), new RequestCallback2<IMMessage>() {
                            @Override
                            public void onSuccess(IMMessage message2) {
                                log.debug("Message prepare.");
                                //Set from account.
                                if (null != doctor) {
                                    // Set before conversion so convertMessage sees the doctor's
                                    // account as sender and uses the profile's name instead of the
                                    // nick.
                                    message2.setFromAccount(doctor.getDoctorId());
                                }
                                //Store message.
                                SessionManager.getDataManager().getMessageDao().updateUuid(message.getRoomId(), message2.getUuid());
                                // Marks the SDK message failed when offline; the stored row still
                                // gets the status string "sending" that is passed below.
                                if (!Utils2.isNetworkConnected(App.getInstance())) {
                                    message2.setStatus(MsgStatusEnum.fail);
                                }
                                //Convert the message to show.
                                MessageConverter.getInstance().convertMessage(message2, "sending", "local", message.getTimestamp(), new MessageConverter.ConvertCallback() {
                                    @Override
                                    public void onConverted(Message2 message) {
                                        statusHandler.sendEmptyMessage(1);
                                    }
                                });
                            }

                            @Override
                            public void onFailed(int code, IMMessage message2) {
                                log.error("Error code is {}.", code);
                                // The status string "fail" goes into the stored row. Once it is
                                // converted, code -1 clears the busy flag and sendPendingMessages
                                // tries the next pending message for the session.
                                message2.setStatus(MsgStatusEnum.fail);
                                //Convert the message to show.
                                MessageConverter.getInstance().convertMessage(message2, "fail", "local", message.getTimestamp(), new MessageConverter.ConvertCallback() {
                                    @Override
                                    public void onConverted(Message2 message) {
                                        statusHandler.sendEmptyMessage(-1);
                                    }
                                });
                            }

                            @Override
                            public void onException(Throwable exception) {
                                // No status code is posted; the session is set idle so a later
                                // sendPendingMessages call resumes the queue.
                                log.error("Exception", exception);
                                sessionStatus.put(message.getSessionId(), false);
                            }

                            @Override
                            public void onSent(IMMessage message2) {
                                log.debug("Message success.UUID is {}.", message2.getUuid());
                                //Convert the message to show.
                                MessageConverter.getInstance().convert(message2, "local", message.getTimestamp(), new MessageConverter.ConvertCallback() {
                                    @Override
                                    public void onConverted(Message2 message) {
                                        statusHandler.sendEmptyMessage(0);
                                    }
                                });
                                log.debug("Send voice message result success.Local path is {}.", ((ImageAttachment) message2.getAttachment()).getPath());
                            }
                        });
            } catch (Exception e) {
                // Errors while building or starting the send are only logged; no status code is
                // posted, so the busy flag set by sendNextMessage stays as it is.
                log.error("Exception", e);
            }
        }
    }

    /**
     * Same flow as sendPictures, for a video whose local path is taken from the message's image
     * field; the status codes and flag handling are identical.
     */
    private synchronized void sendVideos(Message2 message) {
        if (null != message) {
            log.debug("Send video messages.Path is {}.", message.getImage().getLocalPath());
            try {
                final DoctorInfo doctor = SessionManager.getUserProfile(App.getInstance());
                ExtraInfo extraInfo = new ExtraInfo();
                if (null != doctor) {
                    extraInfo.setHospital(doctor.getHospitalName())
                            .setIcon(doctor.getAvatarUrl());
                } else {
                    extraInfo.setHospital("")
                            .setIcon("");
                }
                final String consultationId = message.getMessageContent().getExtra().getConsultationId();
                extraInfo.setAppliedId(message.getMessageContent().getExtra().getAppliedId())
                        .setConsultationId(consultationId);
                final Handler statusHandler = new Handler() {
                    @Override
                    public void dispatchMessage(android.os.Message msg) {
                        super.dispatchMessage(msg);
                        if (msg.what == -1) {
                            sessionStatus.put(message.getSessionId(), false);
                            sendPendingMessages(message.getSessionId());
                        }
                        if (msg.what == 1) {
                            //Broadcast to update the message list.
                            Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM);
                            Bundle bundle = new Bundle();
                            bundle.putString("consultationId", consultationId);
                            intent.putExtra("data", bundle);
                            App.getInstance().sendBroadcast(intent);
                        }
                    }
                };
                // The file is read from getImage(), the field convertMessage fills for videos, not
                // from getFile().
                MessageProxy.getInstance().sendVideo(message.getSessionId(), new File(message.getImage().getLocalPath()),
                        null, extraInfo.toMap(), new RequestCallback2<IMMessage>() {
                            @Override
                            public void onSuccess(IMMessage message2) {
                                log.debug("Message prepare.");
                                //Set from account.
                                if (null != doctor) {
                                    message2.setFromAccount(doctor.getDoctorId());
                                }
                                //Store the message.
                                SessionManager.getDataManager().getMessageDao().updateUuid(message.getRoomId(), message2.getUuid());
                                if (!Utils2.isNetworkConnected(App.getInstance())) {
                                    message2.setStatus(MsgStatusEnum.fail);
                                }
                                //Convert the message to show.
                                MessageConverter.getInstance().convertMessage(message2, "sending", "local", message.getTimestamp(), new MessageConverter.ConvertCallback() {
                                    @Override
                                    public void onConverted(Message2 message) {
                                        statusHandler.sendEmptyMessage(1);
                                    }
                                });
                            }

                            @Override
                            public void onFailed(int code, IMMessage message2) {
                                log.error("Error code is {}.", code);
                                message2.setStatus(MsgStatusEnum.fail);
                                //Convert the message to show.
                                MessageConverter.getInstance().convertMessage(message2, "fail", "local", message.getTimestamp(), new MessageConverter.ConvertCallback() {
                                    @Override
                                    public void onConverted(Message2 message) {
                                        statusHandler.sendEmptyMessage(-1);
                                    }
                                });
                            }

                            @Override
                            public void onException(Throwable exception) {
                                log.error("Exception", exception);
                                sessionStatus.put(message.getSessionId(), false);
                            }

                            @Override
                            public void onSent(IMMessage message2) {
                                log.debug("Message success.UUID is {}.", message2.getUuid());
                                //Convert the message to show.
                                MessageConverter.getInstance().convert(message2, "local", message.getTimestamp(), new MessageConverter.ConvertCallback() {
                                    @Override
                                    public void onConverted(Message2 message) {
                                        statusHandler.sendEmptyMessage(0);
                                    }
                                });
                                log.debug("Send video message result success.Local path is {}.", ((VideoAttachment) message2.getAttachment()).getPath());
                            }
                        });
            } catch (Exception e) {
                log.error("Exception", e);
            }
        }
    }

    /**
     * Takes only the first pending message per call: with pending [video, image], the session is
     * marked busy and the video is sent, and the image waits until the flag is false and
     * sendPendingMessages runs again. An empty list leaves the flag untouched.
     */
    private void sendNextMessage(String sessionId) {
        log.debug("Start.");
        try {
            List<Message2> messages = SessionManager.getDataManager().getMessageDao().findPendingMessages(sessionId);
            if (messages.size() > 0) {
                // The session is marked busy before the send starts, so a sendPendingMessages that
                // arrives meanwhile finds it busy and returns.
                sessionStatus.put(sessionId, true);
                // Any type other than "video", including null, is sent as a picture.
                if ("video".equals(messages.get(0).getMsgType())) {
                    sendVideos(messages.remove(0));
                } else {
                    sendPictures(messages.remove(0));
                }
            }
        } catch (Exception e) {
            log.error("Exception", e);
        }
    }

    /**
     * Send the queued videos and pictures of a session when it is not sending.
     *
     * @param sessionId the session id.
     */
    public void sendPendingMessages(final String sessionId) {
        // Sends start on the main thread, whichever thread asks: the status handlers and the
        // converter bind to the Looper of the thread they are made on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendPending(sessionId);
            }
        });
    }

    /**
     * Runs on the main thread. A session seen for the first time gets a false entry so the
     * unboxing in the next check never meets null. For example, the first call for "s1" stores
     * false and sends, and a second call while that send is in flight finds true and does nothing.
     */
    private void sendPending(String sessionId) {
        log.debug("Start send images.Session id is {}.", sessionId);
        try {
            if (!sessionStatus.containsKey(sessionId)) {
                sessionStatus.put(sessionId, false);
            }
            if (!sessionStatus.get(sessionId)) {
                sendNextMessage(sessionId);
            }
        } catch (Exception e) {
            log.debug("Exception", e);
        }
    }

    /**
     * Set the session sending status.
     *
     * @param sessionId session id.
     * @param isSending sending status.
     */
    public void setSessionStatus(String sessionId, boolean isSending) {
        log.debug("Set session status.Id is {} and status is {}.", sessionId, isSending);
        // false lets the next sendPendingMessages start the next pending message; true keeps later
        // calls from sending. Unlike sendPendingMessages, this writes the map directly on the
        // calling thread.
        sessionStatus.put(sessionId, isSending);
    }

}
