// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.StatusCode): the client's online status as
// the in-process stand-in reports it to the online-status observers.
package com.netease.nimlib.sdk;

public enum StatusCode {
    /** Not logged in, or logged out. */
    UNLOGIN,
    /** A login is in progress. */
    LOGINING,
    /** Logged in. */
    LOGINED,
    /** The account or token was refused. */
    PWD_ERROR;

    /** True where the client will not log in again by itself: the credentials were refused. */
    public boolean wontAutoLogin() {
        return this == PWD_ERROR;
    }

    /** True where the app has to call login again to get online. */
    public boolean shouldReLogin() {
        return this == UNLOGIN;
    }
}
