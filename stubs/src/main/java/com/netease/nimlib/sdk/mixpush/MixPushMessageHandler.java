// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.mixpush.MixPushMessageHandler): the app's
// handler for taps on vendor (Xiaomi/Huawei) push notifications; data is the message's push payload.
// The stand-in shows no vendor notifications itself, so it never asks the handler to clean them.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;

import java.util.Map;

public interface MixPushMessageHandler {
    /** Returns true when the app handled the tap; otherwise the app's launcher screen is opened. */
    boolean onNotificationClicked(Context context, Map<String, String> data);

    boolean cleanMixPushNotifications(int pushType);
}
