/*
 * Handles broadcasts that carry received chat messages and custom notifications, and batches the
 * UI refresh broadcasts they cause. For the two message actions, the IMMessage in the "data"
 * bundle is converted asynchronously to a Message2 by MessageConverter. A new message creates or
 * updates a PushNotify row keyed by consultation id and shows a system notification whose tap is
 * handled by YunXinPushClickReceiver. An attachment event instead retries a failed download and
 * releases the session's pending media sends. For the notify action, tip notifications are
 * inserted into the chat. Both paths end by scheduling refresh broadcasts one second later, unless
 * a refresh is already pending.
 */
package com.ralvilin.doctor.activity.conversation.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.conversation.message.MediaMessageSender;
import com.ralvilin.doctor.activity.conversation.message.MessageConverter;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接收消息广播监听器。
 **/
@Deprecated
public class MyReceiveMessageListener extends BroadcastReceiver {

    static Logger LOG = LoggerFactory.getLogger(MyReceiveMessageListener.class);

    /**
     * Set to true when a delayed refresh is posted and cleared when its Runnable runs. While it is
     * true, later events skip scheduling, so several events within one second produce one set of
     * refresh broadcasts, carrying the action and consultation id of the first event. It is an
     * instance field, so it only groups events delivered to the same receiver object.
     */
    boolean refreshScheduled = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        LOG.debug("Received message.");

        try {
            // If the "data" bundle is missing, the getSerializable calls below throw and the outer
            // catch logs the exception.
            Bundle data = intent.getBundleExtra("data");
            if ("action_receive_message".equals(action) ||
                    "action_receive_attach_message".equals(action)) {

                final IMMessage message = (IMMessage) data.getSerializable("message");
                // Null messages are dropped here, and so are video and every type other than
                // image, text and audio.
                if (message == null ||
                        (MsgTypeEnum.image != message.getMsgType() && MsgTypeEnum.text != message.getMsgType()
                                && MsgTypeEnum.audio != message.getMsgType())) {
                    LOG.debug("IMMessage is null.");
                    return;
                }

                // Defaults to empty, so a missing type matches no case and nothing happens.
                String messageType = data.getString("type", "");
                LOG.debug("Receive message type is {}.", messageType);

                switch (messageType) {
                    // "yun" is the tag set by the EventBus handler. All later work happens inside
                    // the conversion callback, not in onReceive.
                    case "yun":
                        MessageConverter.getInstance().convertSuccess(message, "remote", new MessageConverter.ConvertCallback() {

                            // These are fields of the callback object rather than locals. They are
                            // assigned inside onConverted and read later by the delayed Runnable,
                            // and as fields they need not be effectively final.
                            String consultationId = "";
                            String actionTarget = BroadcastActions.ACTION_REFRESH_IM;

                            @Override
                            public void onConverted(Message2 rcvMsg) {
                                if (rcvMsg == null) {
                                    LOG.debug("Message is null.");
                                    return;
                                }
                                try {
                                    String mediaStatus = rcvMsg.getFileId();
                                    // A file id of "local" switches the refresh target from
                                    // ACTION_REFRESH_IM to ACTION_REFRESH_IM_NOT_BOTTOM.
                                    if ("local".equals(mediaStatus)) {
                                        actionTarget = BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM;
                                    }

                                    // The content must parse as JSON and its "extra" field must
                                    // hold JSON text. optString returns "" for a missing field and
                                    // new JSONObject("") throws, so the catch below ends the
                                    // callback before any notification or refresh.
                                    JSONObject json = new JSONObject(rcvMsg.getContentJson());
                                    LOG.debug("Json data: {}.", json.toString());

                                    JSONObject extra = new JSONObject(json.optString("extra"));
                                    String hospital = extra.optString("HOSPITAL");
                                    String applied_id = extra.optString("APPLIED_ID");
                                    // optString yields empty strings for missing keys. An empty
                                    // consultationId is then used as-is to key both the stored row
                                    // and the notification.
                                    consultationId = extra.optString("CONSULTATION_ID");
                                    String myId = SessionManager.getUserProfile(App.getInstance()).getDoctorId();
                                    LOG.debug("Consultation applied id is {} and my id is {}.", applied_id, myId);
                                    LOG.debug("Consultation id is {}.", consultationId);


                                    // The action is captured from the enclosing onReceive. New
                                    // messages produce a notification, while attachment events
                                    // handle downloads.
                                    if ("action_receive_message".equals(action)) {

                                        // 客户端消息提示
                                        if (App.getInstance() != null) {
                                            String displayContent;
                                            // Message2 holds its type as a string. "image" selects
                                            // the picture text, and every other type gets the
                                            // generic text.
                                            if ("image".equals(rcvMsg.getMsgType())) {
                                                displayContent = App.getInstance().getString(R.string.txt_send_pic_message);
                                            } else {
                                                displayContent = App.getInstance().getString(R.string.txt_send_message);
                                            }

                                            if (rcvMsg.getSender() != null) {
                                                String title = rcvMsg.getSender().getName() + "  " + hospital;
                                                // Keeps one IM_NEW_MESSAGE row per consultation. The
                                                // first message inserts it. Later messages overwrite
                                                // the first match with the newest sender, text and
                                                // time, and reset state to 0. Any further matching
                                                // rows are left untouched.
                                                List<PushNotify> notifications = SessionManager.getInstance().getPushNotifyDao().queryByMsgIdAndType(consultationId, "IM_NEW_MESSAGE");
                                                if (notifications.size() == 0) {
                                                    PushNotify notification = new PushNotify();
                                                    notification.type = "IM_NEW_MESSAGE";
                                                    notification.iconUrl = rcvMsg.getSender().getIcon();
                                                    notification.itemTitle = title;
                                                    notification.message = displayContent;
                                                    notification.msgId = consultationId;
                                                    notification.time = String.valueOf(System.currentTimeMillis());
                                                    // APPLIED when the consultation's applicant id
                                                    // equals the current doctor's id, otherwise INVITED.
                                                    notification.sendObject = (applied_id.equals(myId) ? "APPLIED" : "INVITED");
                                                    notification.state = 0;
                                                    SessionManager.getInstance().getPushNotifyDao().insert(notification);
                                                } else {
                                                    PushNotify notification = notifications.get(0);
                                                    notification.type = "IM_NEW_MESSAGE";
                                                    notification.iconUrl = rcvMsg.getSender().getIcon();
                                                    notification.itemTitle = title;
                                                    notification.message = displayContent;
                                                    notification.msgId = consultationId;
                                                    notification.time = String.valueOf(System.currentTimeMillis());
                                                    notification.sendObject = (applied_id.equals(myId) ? "APPLIED" : "INVITED");
                                                    notification.state = 0;
                                                    SessionManager.getInstance().getPushNotifyDao().update(notification);
                                                }
                                            }

                                            // Explicit intent to YunXinPushClickReceiver with the
                                            // chat-click action. Its payload has type "90009" and
                                            // the consultation id, and that receiver routes this
                                            // type to the consultation screen.
                                            Intent intent = new Intent(context, YunXinPushClickReceiver.class);
                                            intent.setAction("yunxin_chat_notify_click");
                                            PushNotify notifyPushPayload = new PushNotify();
                                            notifyPushPayload.id = consultationId;
                                            notifyPushPayload.type = "90009";
                                            intent.putExtra("intent_notify_push_payload", JsonUtils2.toJson(notifyPushPayload));
                                            String senderName = rcvMsg.getSender() != null ? rcvMsg.getSender().getName() : "";
                                            // Shown even when the sender is null, with an empty
                                            // title. Only the stored row requires a sender.
                                            NotificationHelper.getInstance().showNotificationWithKey(senderName, displayContent, consultationId, intent);
                                        }


                                    } else if ("action_receive_attach_message".equals(action)) {

                                        LOG.debug("Attach message download status is {}.", message.getAttachStatus());
                                        // Retries the download only when the attachment status is
                                        // fail.
                                        if (AttachStatusEnum.fail == message.getAttachStatus()) {
                                            NIMClient.getService(MsgService.class).downloadAttachment(message, true);
                                        }

                                        // Run pending messages.
                                        MediaMessageSender.getInstance().setSessionStatus(message.getSessionId(), false);
                                        MediaMessageSender.getInstance().sendPendingMessages(message.getSessionId());
                                    }

                                    if (!refreshScheduled) {
                                        refreshScheduled = true;
                                        // new Handler() binds to the calling thread's Looper, so
                                        // onConverted must run on a thread that has one, such as
                                        // the main thread, or the constructor throws.
                                        Handler handler = new android.os.Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Runs one second after scheduling. It reads
                                                // actionTarget and consultationId from the callback
                                                // that scheduled it, so it uses that event's values.
                                                App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MEDICAL_DYNAMIC));
                                                App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_RONG_IM));

                                                Intent intent = new Intent(actionTarget);
                                                Bundle data = new Bundle();
                                                data.putString("consultationId", consultationId);
                                                intent.putExtra("data", data);
                                                App.getInstance().sendBroadcast(intent);

                                                // Cleared only after all three broadcasts are sent,
                                                // so the next event after this point schedules a new
                                                // refresh.
                                                refreshScheduled = false;
                                            }
                                        }, 1000);
                                    }

                                } catch (Exception e) {
                                    LOG.error("Exception", e);
                                }
                            }
                        });
                        break;

                    // Messages tagged "rong" pass the checks above but are otherwise ignored.
                    case "rong":
                        break;

                }

            } else if ("action_receive_notify".equals(action)) {
                // Defaults used when the notification or its fields are missing: an empty id and
                // the plain IM refresh action.
                String consultationId = "";
                String refreshAction = BroadcastActions.ACTION_REFRESH_IM;

                final CustomNotification notification = (CustomNotification) data.getSerializable("message");
                if (notification != null) {
                    // Null content becomes an empty string, which JSONObject rejects with an
                    // exception. The outer catch then skips the refresh for that notification.
                    JSONObject json = new JSONObject(notification.getContent() != null ? notification.getContent() : "");
                    String resultType = json.optString("type");
                    consultationId = json.optString("consultationId");

                    // Only "tip" notifications change chat data. Any other type still triggers the
                    // delayed refresh with its consultationId.
                    if ("tip".equals(resultType)) {
                        ChatMessageManager.getInstance().insertTipNow(notification.getSessionId(), json.optString("content"));
                    }
                }

                // 延迟1秒统一发送刷新广播
                final String finalConsultationId = consultationId;
                // Shares refreshScheduled with the message path. A notify event and a message
                // event within the same second therefore produce one refresh, using the action and
                // id of whichever event scheduled first.
                if (!refreshScheduled) {
                    refreshScheduled = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MEDICAL_DYNAMIC));
                            App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_RONG_IM));

                            Intent intent = new Intent(refreshAction);
                            Bundle bundle = new Bundle();
                            bundle.putString("consultationId", finalConsultationId);
                            intent.putExtra("data", bundle);
                            App.getInstance().sendBroadcast(intent);

                            refreshScheduled = false;
                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }
}
