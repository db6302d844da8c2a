/*
 * Turns a clicked vendor notification's data map into the launch of a transparent activity that
 * carries a broadcast intent. Maps without a non-empty type are rejected. Otherwise the whole map
 * is serialized into one payload, resolveAction picks the broadcast action from the type, and that
 * intent is nested in the activity intent.
 */
package com.garlatro.yunxinkit.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.codec.map.MapSerializer;
import com.netease.nimlib.sdk.mixpush.MixPushMessageHandler;

import java.util.Map;

/**
 * 处理推送点击事件的类
 * <p>
 * 该类针对小米推送、华为推送等厂商推送透传出来的消息数据，做统一的点击跳转解析
 */
public class PushClickHandler implements MixPushMessageHandler {
    @Override
    public boolean cleanMixPushNotifications(int pushType) {
        return false;
    }

    @Override
    public boolean onNotificationClicked(Context context, Map<String, String> data) {
        Log.d("CommonMsgReceiver", "onNotificationClicked " + data.size());
        if (data.isEmpty()) {
            return false;
        }
        String type = data.get("type");
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        String payload = MapSerializer.serialize(data);
        Log.d("CommonMsgReceiver", "onNotificationClicked  payload:" + payload);
        Intent localBroadCastIntent = new Intent(resolveAction(type));
        localBroadCastIntent.putExtra("intent_notify_push_payload", payload);
        Intent activityIntent = new Intent();
        activityIntent.setClassName(context, "com.ralvilin.doctor.activity.conversation.view.TransparentActivity");
        // The broadcast intent is not sent here; it travels as an extra for the activity to use.
        activityIntent.putExtra("yunxin_wake_up_transparent_activity", localBroadCastIntent);
        // NEW_TASK is needed because the context passed in need not be an Activity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
        return true;
    }

    /**
     * For example, type 90009 gives the chat action, 1001 through 1008 the audio-video call
     * action, and any other value, such as 2001, the generic push action.
     */
    public String resolveAction(String type) {
        if (TextUtils.equals("90009", type)) {
            return "yunxin_chat_notify_click";
        }
        if (TextUtils.equals("1001", type) || TextUtils.equals("1002", type) ||
                TextUtils.equals("1003", type) || TextUtils.equals("1004", type) ||
                TextUtils.equals("1005", type) || TextUtils.equals("1006", type) ||
                TextUtils.equals("1007", type) || TextUtils.equals("1008", type)) {
            return "yunxin_avchat_notify_click";
        }
        return "yunxin_push_notify_click";
    }
}
