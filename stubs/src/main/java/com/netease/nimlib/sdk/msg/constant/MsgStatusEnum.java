// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.constant.MsgStatusEnum): a message's
// send state (sending, then success or fail).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    sending, success, fail
}
