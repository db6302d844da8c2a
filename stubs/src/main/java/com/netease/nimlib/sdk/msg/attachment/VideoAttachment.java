// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.attachment.VideoAttachment): a video
// with duration (ms) and frame size; the stand-in has no frame grabber, so the thumbnail path is the
// video's own local path.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAttachment extends FileAttachment {
    private long duration;
    private int width;
    private int height;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getThumbPath() {
        return path;
    }

    @Override
    protected void putJson(JSONObject json, boolean send) throws JSONException {
        super.putJson(json, send);
        json.put("dur", duration);
        json.put("w", width);
        json.put("h", height);
    }

    @Override
    protected FileAttachment newInstance() {
        return new VideoAttachment();
    }

    @Override
    protected void copyTo(FileAttachment other) {
        super.copyTo(other);
        VideoAttachment v = (VideoAttachment) other;
        v.duration = duration;
        v.width = width;
        v.height = height;
    }
}
