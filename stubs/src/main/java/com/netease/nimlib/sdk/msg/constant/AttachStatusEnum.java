// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.constant.AttachStatusEnum): state of a
// message's attachment file on this client.
package com.netease.nimlib.sdk.msg.constant;

public enum AttachStatusEnum {
    def, transferring, transferred, fail
}
