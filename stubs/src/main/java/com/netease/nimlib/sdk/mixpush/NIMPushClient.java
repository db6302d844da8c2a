// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.mixpush.NIMPushClient): registration of the
// vendor push (certificate name and app keys per vendor), the vendor token the receivers report, and
// the app's tap handler, which the vendor receivers call.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class NIMPushClient {

    private NIMPushClient() {
    }

    private static String certificateName;
    private static String miAppId, miAppKey;
    private static String token;
    private static MixPushMessageHandler handler;

    public static void registerMiPush(Context context, String certificateName, String appId, String appKey) {
        NIMPushClient.certificateName = certificateName;
        miAppId = appId;
        miAppKey = appKey;
    }

    public static void registerHWPush(Context context, String certificateName) {
        NIMPushClient.certificateName = certificateName;
    }

    public static void registerMixPushMessageHandler(MixPushMessageHandler messageHandler) {
        handler = messageHandler;
    }

    /** The vendor token reported by a receiver, kept with the certificate name it belongs to. */
    static void onToken(String vendorToken) {
        token = vendorToken;
    }

    /**
     * A vendor notification was tapped: the app's handler gets the payload; when there is none or it
     * declines, the app's launcher screen is opened.
     */
    static void onNotificationClicked(Context context, Map<String, String> payload) {
        if (handler != null && handler.onNotificationClicked(context, payload)) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
