// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.uinfo.model.NimUserInfo): a user's profile.
// A type only: the callers keep a field of it that nothing fills or reads.
package com.netease.nimlib.sdk.uinfo.model;

public interface NimUserInfo {
    String getAccount();
}
