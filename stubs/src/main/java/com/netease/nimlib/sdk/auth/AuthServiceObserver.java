// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.auth.AuthServiceObserver): (un)registers
// observers of the client's online status.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

public interface AuthServiceObserver {
    void observeOnlineStatus(Observer<StatusCode> observer, boolean register);
}
