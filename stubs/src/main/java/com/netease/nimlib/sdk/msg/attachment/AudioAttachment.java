// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.attachment.AudioAttachment): a voice
// clip with its duration in milliseconds.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the duration to the file fields, written to JSON under dur and kept in copies.
 */
public class AudioAttachment extends FileAttachment {
    private long duration;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    protected void putJson(JSONObject json, boolean send) throws JSONException {
        super.putJson(json, send);
        json.put("dur", duration);
    }

    @Override
    protected FileAttachment newInstance() {
        return new AudioAttachment();
    }

    @Override
    protected void copyTo(FileAttachment other) {
        super.copyTo(other);
        ((AudioAttachment) other).duration = duration;
    }
}
