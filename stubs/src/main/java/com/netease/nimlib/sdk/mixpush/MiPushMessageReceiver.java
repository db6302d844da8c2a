// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver): the Xiaomi
// receiver of the mix-push. A tapped notification's extra payload goes to the app's tap handler; a
// successful registration reports the reg id as the vendor token; pass-through and arrival need no work.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        NIMPushClient.onNotificationClicked(context, message.getExtra());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (message.getResultCode() == 0 && !message.getCommandArguments().isEmpty()) {
            NIMPushClient.onToken(message.getCommandArguments().get(0));
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
