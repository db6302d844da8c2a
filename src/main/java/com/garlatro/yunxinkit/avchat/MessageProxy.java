/*
 * Wraps the NIM message service: each send method builds an IMMessage, attaches the caller's
 * extension map and a push payload, and passes it to sendMessage, which reports the outcome
 * through a RequestCallback2. SDK events travel the other way: registerObservers installs four SDK
 * observers that repost each status change, received message, custom notification and attachment
 * progress as an EventBus event for objects added through registerEventBus. The single instance
 * and the static observer fields are shared process-wide. The observersRegistered flag stops the
 * observers being installed twice until unregisterObservers clears it.
 */
package com.garlatro.yunxinkit.avchat;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.garlatro.yunxinkit.event.AttachmentProgressEvent;
import com.garlatro.yunxinkit.event.CustomNotificationEvent;
import com.garlatro.yunxinkit.event.IncomingMessageEvent;
import com.garlatro.yunxinkit.event.MessageStatusEvent;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MessageProxy {
    private static MessageProxy instance;
    /**
     * Instance flag that turns registerObservers into a no-op after its first run until
     * unregisterObservers resets it.
     */
    private boolean observersRegistered = false;
    /**
     * Static so the observers built by registerObservers stay reachable for detaching later; null
     * until the first registration.
     */
    static Observer<IMMessage> messageStatusObserver;
    static Observer<List<IMMessage>> incomingMessageObserver;
    static Observer<CustomNotification> notificationObserver;
    static Observer<AttachmentProgress> progressObserver;
    /**
     * Epoch milliseconds set by YunXinManager.login2 on each successful login; 0 before any login.
     */
    public long loginTime = 0;


    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two racing threads from each building one.
     */
    public static MessageProxy getInstance() {
        if (instance == null) {
            synchronized (MessageProxy.class) {
                if (instance == null) {
                    instance = new MessageProxy();
                }
            }
        }
        return instance;
    }

    private MessageProxy() {
    }

    /**
     * Every public send method goes through here as a first send, never as a resend.
     */
    private void send(final IMMessage message, final RequestCallback2<IMMessage> callback) {
        sendMessage(message, false, callback);
    }

    private void sendMessage(final IMMessage message, boolean resend, final RequestCallback2<IMMessage> callback) {
        // With a callback, the caller first gets onSuccess with the unsent message, then one of
        // onSent, onException or onFailed once the SDK reports the send result.
        if (callback != null) {
            callback.onSuccess(message);

            NIMClient.getService(MsgService.class)
                    .sendMessage(message, resend)
                    .setCallback(new RequestCallbackWrapper<Void>() {
                        @Override
                        public void onResult(int sendCode, Void result, Throwable sendThrowable) {
                            // re-query the stored message so the callback gets its current state
                            List<String> uuids = new ArrayList<>();
                            uuids.add(message.getUuid());

                            NIMClient.getService(MsgService.class).queryMessageListByUuid(uuids)
                                    .setCallback(new RequestCallbackWrapper<List<IMMessage>>() {
                                        @Override
                                        public void onResult(int queryCode, List<IMMessage> queryResults, Throwable queryThrowable) {
                                            // Success needs code 200 and a stored copy; for
                                            // example, code 200 with an empty query result falls
                                            // through to onFailed with the original message. Code
                                            // 1000, the value of RoomErrorCode.LOCAL_EXCEPTION,
                                            // hands the send's throwable to onException.
                                            if (sendCode == 200 && queryResults != null && queryResults.size() > 0) {
                                                callback.onSent(queryResults.get(0));
                                            } else if (sendCode == 1000) {
                                                callback.onException(sendThrowable);
                                            } else {
                                                callback.onFailed(sendCode, message);
                                            }
                                        }
                                    });
                        }
                    });
        } else {
            // Without a callback the send is fire-and-forget and its result is ignored.
            NIMClient.getService(MsgService.class).sendMessage(message, resend);
        }
    }

    /**
     * Every delivery option is on here; sendCustom uses this only when a message has no config,
     * and then turns push off.
     */
    private CustomMessageConfig createDefaultConfig() {
        CustomMessageConfig config = new CustomMessageConfig();
        config.enableHistory = true;
        config.enableRoaming = true;
        config.enableSelfSync = true;
        config.enablePush = true;
        config.enablePushNick = true;
        config.enableUnreadCount = true;
        config.enableRoute = true;
        return config;
    }

    /**
     * 发送音频消息
     * @param sessionId 会话id
     * @param file 音频文件
     * @param duration 音频文件时长
     * @param extension 额外参数
     */
    public IMMessage sendAudio(String sessionId, File file, long duration, Map<String,Object> extension, RequestCallback2<IMMessage> callback) {
        // The session type is fixed to Team, so sessionId must identify a team session.
        IMMessage message = MessageBuilder.createAudioMessage(sessionId, SessionTypeEnum.Team, file, duration);
        if (extension != null){
            // With an extension, the same map becomes the remote extension, and a separate push
            // payload holds a fixed type plus the extension's CONSULTATION_ID value, which is null
            // if that key is absent. Without an extension neither is set.
            message.setRemoteExtension(extension);
            Map<String, Object> pushContentMap = new HashMap<>();
            pushContentMap.put("type", "90009");
            pushContentMap.put("id", extension.get("CONSULTATION_ID"));    //问诊ID
            message.setPushPayload(pushContentMap);
        }
        send(message, callback);
        return message;
    }

    public IMMessage sendImage(String sessionId, File file, String displayName, Map<String,Object> extension, RequestCallback2 callback) {
        // Same flow as sendAudio: a Team session, with the extension and push payload set only
        // when extension is non-null, and the built message returned to the caller.
        IMMessage message = MessageBuilder.createImageMessage(sessionId,SessionTypeEnum.Team, file, displayName);
        if (extension != null){
            message.setRemoteExtension(extension);
            Map<String, Object> pushContentMap = new HashMap<>();
            pushContentMap.put("type", "90009");
            pushContentMap.put("id", extension.get("CONSULTATION_ID"));    //问诊ID
            message.setPushPayload(pushContentMap);
        }
        send(message, callback);
        return message;
    }

    public IMMessage sendText(String account, String text, Map<String,Object> extension, RequestCallback2 callback) {
        // 这里的第一个参数为消息接收方帐号，第三个参数为文本内容
        IMMessage message = MessageBuilder.createTextMessage(account, SessionTypeEnum.Team, text);
        // Extension and push payload handling matches sendAudio.
        if (extension != null){
            message.setRemoteExtension(extension);
            Map<String, Object> pushContentMap = new HashMap<>();
            pushContentMap.put("type", "90009");
            pushContentMap.put("id", extension.get("CONSULTATION_ID"));    //问诊ID
            message.setPushPayload(pushContentMap);
        }
        send(message, callback);
        return message;
    }

    /**
     * The isRegistered check makes repeated registration harmless, since EventBus throws when an
     * already registered subscriber is registered again.
     */
    public void registerEventBus(Object o) {
        if (!EventBus.getDefault().isRegistered(o)) {
            EventBus.getDefault().register(o);
        }
    }
    /**
     * Unlike the other senders, this uses a P2P session, sets the extension unconditionally and
     * returns nothing.
     */
    public void sendCustom(String account, String customContent, boolean sendPush, Map<String,Object> extension, RequestCallback2<IMMessage> callback) {
        IMMessage customMessage = MessageBuilder.createCustomMessage(account, SessionTypeEnum.P2P, customContent, null);
        customMessage.setRemoteExtension(extension);

        // With sendPush, the whole extension map becomes the push payload. Otherwise push is
        // turned off on the message's own config, or on a fresh all-enabled default when it has
        // none, so every other delivery option stays on.
        if (sendPush) {
            customMessage.setPushPayload(extension);
        } else {
            CustomMessageConfig config = customMessage.getConfig();
            if (config != null) {
                config.enablePush = false;
                customMessage.setConfig(config);
            } else {
                config = createDefaultConfig();
                config.enablePush = false;
                customMessage.setConfig(config);
            }
        }
        send(customMessage, callback);
    }

    public IMMessage sendVideo(String account, File videoFile, String displayName, Map<String,Object> extension, RequestCallback2<IMMessage> callback) throws Exception {
        // Needs YunXinManager.init to have stored the application context first.
        Context context = YunXinManager.getContext();
        Uri uri = Uri.fromFile(videoFile);
        // MediaPlayer is used only to read the duration in milliseconds and the video width and
        // height; it is released right after the message is built.
        MediaPlayer mp = MediaPlayer.create(context, uri);

        IMMessage videoMessage = MessageBuilder.createVideoMessage(
                account, SessionTypeEnum.Team, videoFile, mp.getDuration(),
                mp.getVideoWidth(), mp.getVideoHeight(), displayName);
        mp.release();
        if (extension != null){
            videoMessage.setRemoteExtension(extension);
            Map<String, Object> pushContentMap = new HashMap<>();
            pushContentMap.put("type", "90009");
            pushContentMap.put("id", extension.get("CONSULTATION_ID"));    //问诊ID
            videoMessage.setPushPayload(pushContentMap);
        }
        send(videoMessage, callback);
        return videoMessage;
    }

    /**
     * Both YunXinManager.init and login2 call this, and the flag turns every call after the first
     * into an early return.
     */
    public void registerObservers() {
        if (observersRegistered)
            return;

        // Reached only on the first call or after unregisterObservers; observers left from an
        // earlier registration are detached before being replaced, so an old set is not left
        // attached beside the new one.
        if (messageStatusObserver != null)
            NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(messageStatusObserver, false);
        if (incomingMessageObserver != null)
            NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, false);
        if (notificationObserver != null)
            NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(notificationObserver, false);
        if (progressObserver != null)
            NIMClient.getService(MsgServiceObserve.class).observeAttachmentProgress(progressObserver, false);

        observersRegistered = true;

        // Each observer only logs and reposts the SDK object wrapped in an event type of its own.
        messageStatusObserver = new Observer<IMMessage>() {
            @Override
            public void onEvent(IMMessage message) {
                Log.i("MsgProxy", "message status change " + message.getStatus());
                EventBus.getDefault().post(new MessageStatusEvent(message));
            }
        };

        incomingMessageObserver = new Observer<List<IMMessage>>() {
            @Override
            public void onEvent(List<IMMessage> messages) {
                Log.i("MsgProxy", "receiver message --> mIncomingMsgObserver");
                // A null or empty batch posts nothing; otherwise one IncomingMessageEvent is
                // posted per message, in list order.
                if (messages == null || messages.isEmpty())
                    return;

                for (IMMessage message : messages) {
                    EventBus.getDefault().post(new IncomingMessageEvent(message));
                }
            }
        };

        notificationObserver = new Observer<CustomNotification>() {
            @Override
            public void onEvent(CustomNotification event) {
                Log.i("MsgProxy", "receiver message --> mNotificationObserver");
                EventBus.getDefault().post(new CustomNotificationEvent(event));
            }
        };

        progressObserver = new Observer<AttachmentProgress>() {
            @Override
            public void onEvent(AttachmentProgress event) {
                Log.i("MsgProxy", "receiver message --> mProgressObserver");
                EventBus.getDefault().post(new AttachmentProgressEvent(event));
            }
        };




        Log.i("MsgProxy", "registerObserver");
        // All four are attached only after all of them are built; true means register, where false
        // above meant detach.
        NIMClient.getService(MsgServiceObserve.class)
                .observeMsgStatus(messageStatusObserver, true);
        NIMClient.getService(MsgServiceObserve.class)
                .observeReceiveMessage(incomingMessageObserver, true);
        NIMClient.getService(MsgServiceObserve.class)
                .observeCustomNotification(notificationObserver, true);
        NIMClient.getService(MsgServiceObserve.class)
                .observeAttachmentProgress(progressObserver, true);
    }

    /**
     * Mirror of registerEventBus: an object that is not registered is skipped.
     */
    public void unregisterEventBus(Object o) {
        if (EventBus.getDefault().isRegistered(o)) {
            EventBus.getDefault().unregister(o);
        }
    }

    /**
     * Detaches whatever observers the static fields hold and clears the flag, so the next
     * registerObservers builds and attaches new ones.
     */
    public void unregisterObservers() {
        observersRegistered = false;
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(messageStatusObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(notificationObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeAttachmentProgress(progressObserver, false);

    }


}
