// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk.PushMessageReceiver): the receiver base
// the push service broadcasts to. onReceive hands the message (extra "key_message", a MiPushMessage)
// or command result (extra "key_command", a MiPushCommandMessage) to the callback named by the
// extra "key_type": pass_through, arrived, clicked, command or register.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("key_type");
        Object message = intent.getSerializableExtra("key_message");
        Object command = intent.getSerializableExtra("key_command");
        if (type == null) {
            return;
        }
        switch (type) {
            case "pass_through":
                onReceivePassThroughMessage(context, (MiPushMessage) message);
                break;
            case "arrived":
                onNotificationMessageArrived(context, (MiPushMessage) message);
                break;
            case "clicked":
                onNotificationMessageClicked(context, (MiPushMessage) message);
                break;
            case "command":
                onCommandResult(context, (MiPushCommandMessage) command);
                break;
            case "register":
                onReceiveRegisterResult(context, (MiPushCommandMessage) command);
                break;
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
