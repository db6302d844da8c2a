// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.NIMClient): the entry point. The services
// it hands out are the in-process client of com.netease.nimlib.standin (no network): login checks the
// account table, messages are stored and delivered within this process.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.standin.NimClientImpl;

public class NIMClient {

    private NIMClient() {
    }

    /**
     * Keeps the options; a non-null LoginInfo starts a login with it, as an automatic login.
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        NimClientImpl.get().init(context, options);
        if (info != null) {
            NimClientImpl.get().login(info);
        }
    }

    /**
     * Returns the one in-process implementation of the given service interface.
     */
    public static <T> T getService(Class<T> clazz) {
        NimClientImpl client = NimClientImpl.get();
        if (clazz.isInstance(client)) {
            return clazz.cast(client);
        }
        throw new IllegalArgumentException("no such service: " + clazz.getName());
    }

    public static StatusCode getStatus() {
        return NimClientImpl.get().getStatus();
    }
}
