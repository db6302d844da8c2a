/*
 * Logs each Huawei push callback under the tag CommonMsgReceiver, then passes the same arguments
 * to the NIM mixed-push base receiver, which does the real handling. Logging runs before the super
 * call, so each callback reaches logcat even if the base class then throws.
 */
package com.garlatro.yunxinkit.receiver;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.netease.nimlib.sdk.mixpush.HWPushMessageReceiver;

/**
 * 华为推送的广播接收器
 * <p>
 * 用于接收华为的推送消息
 */
public class HWPushMsgReceiver extends HWPushMessageReceiver {

    @Override
    public void onToken(Context context, String s, Bundle bundle) {
        Log.d("CommonMsgReceiver", "onToken");
        super.onToken(context, s, bundle);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {
        Log.d("CommonMsgReceiver", "HWPushMsgReceiver");
        // The base receiver's boolean result is returned unchanged.
        return super.onPushMsg(context, bytes, bundle);
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle bundle) {
        Log.d("CommonMsgReceiver", "onEvent");
        super.onEvent(context, event, bundle);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.d("CommonMsgReceiver", "onPushState");
        super.onPushState(context, pushState);
    }
}
