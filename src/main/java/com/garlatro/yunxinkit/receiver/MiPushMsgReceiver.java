/*
 * Logs each Xiaomi push callback, with the message's toString text, under the tag
 * CommonMsgReceiver, and then hands the same arguments to the NIM mixed-push base receiver. No
 * callback changes or filters a message, so any behaviour beyond logging comes from the base
 * class.
 */
package com.garlatro.yunxinkit.receiver;

import android.content.Context;
import android.util.Log;

import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * 小米推送的广播接收器
 * <p>
 * 用于接收小米的推送消息
 */
public class MiPushMsgReceiver extends MiPushMessageReceiver {
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandMessage) {
        // The tag matches the Huawei receiver and the click handler, so one logcat filter follows
        // a push through all three classes.
        Log.d("CommonMsgReceiver", "MiPushMsgReceiver --> onCommandResult " + commandMessage.toString());
        super.onCommandResult(context, commandMessage);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.d("CommonMsgReceiver", "MiPushMsgReceiver --> onReceivePassThroughMessage " + message.toString());
        super.onReceivePassThroughMessage(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.d("CommonMsgReceiver", "MiPushMsgReceiver --> onNotificationMessageClicked " + message.toString());
        super.onNotificationMessageClicked(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.d("CommonMsgReceiver", "MiPushMsgReceiver --> onNotificationMessageArrived " + message.toString());
        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage commandMessage) {
        // Registration results are logged in full here before the base class receives them.
        Log.d("CommonMsgReceiver", "MiPushMsgReceiver --> onReceiveRegisterResult " + commandMessage.toString());

        super.onReceiveRegisterResult(context, commandMessage);
    }
}
