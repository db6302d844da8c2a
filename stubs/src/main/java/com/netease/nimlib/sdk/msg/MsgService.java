// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.MsgService): sending (the message is
// stored and delivered in this process), queries that answer from the store, attachment download.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public interface MsgService {
    InvocationFuture<Void> sendMessage(IMMessage message, boolean resend);

    InvocationFuture<List<IMMessage>> queryMessageListByUuid(List<String> uuids);

    AbortableFuture<Void> downloadAttachment(IMMessage message, boolean thumb);
}
