/*
 * Turns incoming IM events into stored data and delayed refresh broadcasts. Remote and
 * attachment-status messages go to MessageConverter with a NewMessageNotifier callback, which does
 * the per-message work. Custom notifications of type "tip" are written straight into
 * ChatMessageManager as tip entries. This class and NewMessageNotifier share the static
 * handlingBroadcast flag, so a burst of events within one second yields a single set of refresh
 * broadcasts.
 */
package com.ralvilin.doctor.activity.conversation.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garlatro.yunxinkit.event.CustomNotificationEvent;
import com.garlatro.yunxinkit.event.IncomingMessageEvent;
import com.garlatro.yunxinkit.event.MessageStatusEvent;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.conversation.message.MessageConverter;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatEventHandler {
    private static Logger logger = LoggerFactory.getLogger(ChatEventHandler.class);
    /**
     * True while a delayed refresh batch is pending. Events that arrive in that window add no
     * broadcasts of their own. NewMessageNotifier also reads and writes this flag.
     */
    public static boolean handlingBroadcast = false;

    public static void onRemoteMessage(IncomingMessageEvent event) {
        final IMMessage message = event.message;

        // Passing false sends NewMessageNotifier down its new-message branch, which writes the
        // notify record and shows a system notification.
        MessageConverter.getInstance().convertSuccess(message, "remote",new NewMessageNotifier(message, false));
    }

    public static void onRemoteAttachMessage(MessageStatusEvent event) {
        final IMMessage message = event.message;
        // Passing true sends NewMessageNotifier down its attachment branch, which retries a failed
        // download and flushes media queued for the session.
        MessageConverter.getInstance().convertSuccess(message, "remote", new NewMessageNotifier(message, true));
    }

    public static void onTipMessage(CustomNotificationEvent event) {
        try {
            // Null content becomes "", which the JSONObject constructor rejects. The exception
            // lands in the catch below, so that event stores nothing and schedules no broadcast.
            JSONObject object = new JSONObject(event.notification.getContent() != null ?
                    event.notification.getContent() : "");
            final String type = object.optString("type");
            // A missing messageId falls back to the current millisecond time written as a string,
            // so tips without an id still get a distinct key.
            final String messageId = object.optString("messageId", String.valueOf(System.currentTimeMillis()));
            final long messageTime = object.optLong("messageTime", System.currentTimeMillis());
            final String consultationId = object.optString("consultationId");

            if ("tip".equals(type)) {
                ChatMessageManager.getInstance().insertTip(event.notification.getSessionId(), messageId,
                        object.optString("content"), messageTime);
            }

            // This runs for every notification type, not only tips.
            if (!handlingBroadcast) {
                handlingBroadcast = true;

                // The Handler is bound to the calling thread's Looper, so this method must be
                // called on a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MEDICAL_DYNAMIC));
                        App.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_RONG_IM));
                        Intent iIm = new Intent(BroadcastActions.ACTION_REFRESH_IM);
                        Bundle bundle = new Bundle();
                        bundle.putString("consultationId", consultationId);
                        iIm.putExtra("data", bundle);
                        App.getInstance().sendBroadcast(iIm);
                        // The flag is cleared only after all three broadcasts. The consultationId
                        // sent is the one from the event that opened the batch; ids from events in
                        // the same second are not sent.
                        handlingBroadcast = false;
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
