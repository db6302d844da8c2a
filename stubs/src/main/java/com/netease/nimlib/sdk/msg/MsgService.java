// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.MsgService): sending (the message is
// stored and delivered in this process), queries that answer from the store, attachment download.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public interface MsgService {
    /** The chatting-account value for "no conversation open". */
    String MSG_CHATTING_ACCOUNT_NONE = "";

    InvocationFuture<Void> sendMessage(IMMessage message, boolean resend);

    InvocationFuture<List<IMMessage>> queryMessageListByUuid(List<String> uuids);

    AbortableFuture<Void> downloadAttachment(IMMessage message, boolean thumb);

    /** The conversation on screen: its received messages count no unread. */
    void setChattingAccount(String account, SessionTypeEnum sessionType);

    void clearUnreadCount(String account, SessionTypeEnum sessionType);

    /** Removes the conversation from the recent contacts (its unread count goes with it). */
    void deleteRecentContact2(String account, SessionTypeEnum sessionType);
}
