/*
 * Callback that MessageConverter calls once an IMMessage has been turned into a Message2. It reads
 * the consultation details from the converted message's "extra" JSON. For attachment events it
 * retries a failed download and releases queued media for the session. For new messages it keeps
 * one IM_NEW_MESSAGE record per consultation and shows a system notification for messages newer
 * than the IM login. Both paths then schedule the same one-second refresh batch as
 * ChatEventHandler, guarded by its shared flag.
 */
package com.ralvilin.doctor.activity.conversation.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garlatro.yunxinkit.avchat.MessageProxy;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.message.MediaMessageSender;
import com.ralvilin.doctor.activity.conversation.message.MessageConverter;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.activity.conversation.receive.ImEventBusHandler;
import com.ralvilin.doctor.activity.conversation.receive.YunXinPushClickReceiver;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewMessageNotifier implements MessageConverter.ConvertCallback {
    private static Logger logger = LoggerFactory.getLogger(ImEventBusHandler.class);
    private IMMessage message;
    private boolean fromRemote;
    /**
     * This is an instance field, so the delayed runnable reads whatever value it holds when it
     * fires.
     */
    private String broadcastAction = BroadcastActions.ACTION_REFRESH_IM;

    public NewMessageNotifier(IMMessage message, boolean fromRemote) {
        this.message = message;
        this.fromRemote = fromRemote;
    }

    @Override
    public void onConverted(Message2 msg) {
        // A failed conversion stores nothing and schedules no refresh broadcast.
        if (msg == null) {
            logger.debug("Message is null.");
            return;
        }

        try {
            // 本地消息使用另一个刷新广播
            if ("local".equals(msg.getFileId())){
                // This value only replaces the default refresh-IM action when the pending batch is
                // one that this notifier opens.
                broadcastAction = BroadcastActions.ACTION_REFRESH_IM_NOT_BOTTOM;
            }

            // If "extra" is missing, optString yields "" and the nested JSONObject constructor
            // throws. The catch then ends the call with no record, no notification and no
            // broadcast.
            JSONObject json = new JSONObject(msg.getContentJson());
            logger.debug("Json data: {}.", json.toString());
            JSONObject extra = new JSONObject(json.optString("extra"));
            String hospital = extra.optString("HOSPITAL");
            String appliedId = extra.optString("APPLIED_ID");
            String consultationId = extra.optString("CONSULTATION_ID");
            // myId is compared with appliedId further down to decide whether this doctor is the
            // applicant or an invitee.
            String myId = SessionManager.getUserProfile(App.getInstance()).getDoctorId();
            logger.debug("appliedId is {}  myId is {} ConsultationId is {}.", appliedId, myId, consultationId);

            if (fromRemote) {
                logger.debug("Attach message download status is {}.", message.getAttachStatus());
                // Only attachments whose status is fail are downloaded again; any other status is
                // left as it is.
                if (AttachStatusEnum.fail == message.getAttachStatus()) {
                    NIMClient.getService(MsgService.class).downloadAttachment(message, true);
                }

                // The session status is set to false first, and then the media messages queued for
                // that same session are sent.
                MediaMessageSender.getInstance().setSessionStatus(message.getSessionId(), false);
                MediaMessageSender.getInstance().sendPendingMessages(message.getSessionId());
            } else {
                String notifyText;
                // Image messages get the picture text; every other type gets the generic message
                // text.
                if ("image".equals(msg.getMsgType())) {
                    notifyText = App.getInstance().getString(R.string.txt_send_pic_message);
                } else {
                    notifyText = App.getInstance().getString(R.string.txt_send_message);
                }

                // When the message has no sender, no record is written; the check below also skips
                // the system notification.
                if (msg.getSender() != null) {
                    String itemTitle = msg.getSender().getName() + "  " + hospital;
                    // This is an upsert keyed on consultationId and type. With no match a new
                    // record is saved; otherwise only the first match is overwritten. In both
                    // cases the time is set to now and state to 0.
                    List<PushNotify> notifies = SessionManager.getDataManager().getPushNotifyStore().queryNotifies(consultationId, "IM_NEW_MESSAGE");
                    if (notifies.size() == 0) {
                        PushNotify notify = new PushNotify();
                        notify.type = "IM_NEW_MESSAGE";
                        notify.iconUrl = msg.getSender().getIcon();
                        notify.itemTitle = itemTitle;
                        notify.message = notifyText;
                        notify.msgId = consultationId;
                        notify.time = String.valueOf(System.currentTimeMillis());
                        // If appliedId equals the current doctor's id the value is "APPLIED"; any
                        // other value, including an empty one, gives "INVITED".
                        notify.sendObject = appliedId.equals(myId) ? "APPLIED" : "INVITED";
                        notify.state = 0;
                        SessionManager.getDataManager().getPushNotifyStore().saveNotify(notify);
                    } else {
                        PushNotify notify = notifies.get(0);
                        notify.type = "IM_NEW_MESSAGE";
                        notify.iconUrl = msg.getSender().getIcon();
                        notify.itemTitle = itemTitle;
                        notify.message = notifyText;
                        notify.msgId = consultationId;
                        notify.time = String.valueOf(System.currentTimeMillis());
                        notify.sendObject = appliedId.equals(myId) ? "APPLIED" : "INVITED";
                        notify.state = 0;
                        SessionManager.getDataManager().getPushNotifyStore().updateNotify(notify);
                    }
                }

                // Messages timed at or before the IM login time are still stored but raise no
                // system notification, so history synced at login stays silent.
                if (message.getTime() > MessageProxy.getInstance().loginTime && msg.getSender() != null) {
                    Intent intent = new Intent(App.getInstance(), YunXinPushClickReceiver.class);
                    intent.setAction("yunxin_chat_notify_click");

                    // The click payload is a PushNotify that holds only the consultation id and
                    // type "90009", serialized to JSON for YunXinPushClickReceiver.
                    PushNotify notify = new PushNotify();
                    notify.id = consultationId;
                    notify.type = "90009";
                    intent.putExtra("intent_notify_push_payload", JsonUtils2.toJson(notify));

                    NotificationHelper.getInstance().showNotificationWithKey(msg.getSender().getName(), notifyText, consultationId, intent);
                }
            }

            // If ChatEventHandler already opened a batch, this message adds no broadcast. The
            // batch then uses ChatEventHandler's refresh-IM action and consultationId, not this
            // notifier's.
            if (!ChatEventHandler.handlingBroadcast) {
                ChatEventHandler.handlingBroadcast = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MEDICAL_DYNAMIC));
                        App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_RONG_IM));
                        Intent iIm = new Intent(broadcastAction);
                        Bundle bundle = new Bundle();
                        bundle.putString("consultationId", consultationId);
                        iIm.putExtra("data", bundle);
                        App.getInstance().sendBroadcast(iIm);
                        ChatEventHandler.handlingBroadcast = false;
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
