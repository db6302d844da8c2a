// Stand-in for the KnowYou ky_sdk utility class (vendor jar, served by no registry):
// networkStatusOK answers from the system ConnectivityManager whether a connected network is active.
package com.knowyou.ky_sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class KyUtils {

    private KyUtils() {
    }

    /** True when the active network exists and is connected. */
    public static boolean networkStatusOK(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
