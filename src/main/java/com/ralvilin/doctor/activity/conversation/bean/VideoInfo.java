package com.ralvilin.doctor.activity.conversation.bean;

import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.io.Serializable;

/**
 * Video attachment of an adapter message: remote url, local video path and local thumbnail path.
 * Read back from its JSON by AdapterMsg.setVideoInfo.
 */
public class VideoInfo implements Serializable {
    public String url;
    public String localPath;
    public String thumLocalPath;

    public VideoInfo() {
    }

    public VideoInfo(String url, String localPath, String thumLocalPath) {
        this.url = url;
        this.localPath = localPath;
        this.thumLocalPath = thumLocalPath;
    }

    public String toJsonString() {
        return JsonUtils2.toJson(this);
    }
}
