// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.auth.AuthService): login and logout of the
// in-process client; login checks account and token against the stand-in's account table.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

public interface AuthService {
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
