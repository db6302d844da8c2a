// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.model.IMMessage): one IM message as the
// callers read and mark it; MessageBuilder makes them and the stand-in's store keeps them.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;
import java.util.Map;

public interface IMMessage extends Serializable {
    String getUuid();

    /** The other party: the receiving account or team for a sent message, the sender or team for a received one. */
    String getSessionId();

    SessionTypeEnum getSessionType();

    MsgTypeEnum getMsgType();

    String getContent();

    String getFromAccount();

    void setFromAccount(String account);

    String getFromNick();

    /** Milliseconds since the epoch. */
    long getTime();

    MsgStatusEnum getStatus();

    void setStatus(MsgStatusEnum status);

    MsgDirectionEnum getDirect();

    MsgAttachment getAttachment();

    AttachStatusEnum getAttachStatus();

    void setAttachStatus(AttachStatusEnum status);

    CustomMessageConfig getConfig();

    void setConfig(CustomMessageConfig config);

    Map<String, Object> getRemoteExtension();

    void setRemoteExtension(Map<String, Object> extension);

    Map<String, Object> getPushPayload();

    void setPushPayload(Map<String, Object> payload);

    String getPushContent();
}
