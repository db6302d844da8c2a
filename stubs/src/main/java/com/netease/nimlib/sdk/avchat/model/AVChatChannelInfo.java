// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo): a created
// room's name and channel id.
package com.netease.nimlib.sdk.avchat.model;

import java.io.Serializable;

public class AVChatChannelInfo implements Serializable {
    private final String channelName;
    private final long channelId;

    public AVChatChannelInfo(String channelName, long channelId) {
        this.channelName = channelName;
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public long getChannelId() {
        return channelId;
    }
}
