/*
 * Holds an image message's URL, local path and thumbnail path. It is Serializable and writes the
 * JSON that Message2.setImage(String) parses back.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import org.json.JSONObject;

public class ImageInfo implements java.io.Serializable {
    private String thumbLocalPath;
    private String localPath;
    private String url;

    public ImageInfo setThumbLocalPath (String thumbLocalPath) {
        this.thumbLocalPath = thumbLocalPath;
        return this;
    }

    public String getThumbLocalPath () {
        return this.thumbLocalPath;
    }

    public ImageInfo setLocalPath (String localPath) {
        this.localPath = localPath;
        return this;
    }

    public String getLocalPath () {
        return this.localPath;
    }

    public ImageInfo setUrl (String url) {
        this.url = url;
        return this;
    }

    public String getUrl () {
        return this.url;
    }

    /**
     * Uses the same keys as FileInfo.toJson, including "thumLocalPath". Any exception from put is
     * swallowed, so the result keeps whatever was put before the failure.
     */
    public String toJson() {
        JSONObject image = new JSONObject();
        try {
            image
                    .put("localPath", localPath)
                    .put("thumLocalPath", thumbLocalPath)
                    .put("url", url);
        } catch (Exception e) { }
        return image.toString();
    }
}
