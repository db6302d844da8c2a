// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.mixpush.HWPushMessageReceiver): the Huawei
// receiver of the mix-push. The token is reported as the vendor token; an opened notification's string
// extras form the payload for the app's tap handler; pass-through messages are not used (not handled).
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

import java.util.HashMap;
import java.util.Map;

public class HWPushMessageReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        NIMPushClient.onToken(token);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if (event != Event.NOTIFICATION_OPENED) {
            return;
        }
        Map<String, String> payload = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !"event_type".equals(key)) {
                payload.put(key, (String) value);
            }
        }
        NIMPushClient.onNotificationClicked(context, payload);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
    }
}
