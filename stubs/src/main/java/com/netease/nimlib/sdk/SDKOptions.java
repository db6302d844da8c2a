// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.SDKOptions): init options; the stand-in
// keeps downloaded attachments under sdkStorageRootPath (a temp folder when it is unset).
package com.netease.nimlib.sdk;

public class SDKOptions {
    public String sdkStorageRootPath;
}
