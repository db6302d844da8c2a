/*
 * Holds one voice clip's local path, server URL and length, with setters that return this for
 * chaining, and writes them as the JSON that Message2.setAudio(String) parses back. The length is
 * kept in milliseconds and also as whole seconds derived from it.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import org.json.JSONObject;

public class AudioInfo implements java.io.Serializable {
    private String localPath;
    private long duration;
    private int durationSeconds;
    private String url;

    /**
     * Seconds are truncated, not rounded: 2500 ms gives 2, and 999 ms gives 0.
     */
    public AudioInfo setDuration(long duration) {
        this.duration = duration;
        this.durationSeconds = (int)(duration / 1000);
        return this;
    }

    public AudioInfo setUrl (String url) {
        this.url = url;
        return this;
    }

    public String getUrl () {
        return this.url;
    }

    public AudioInfo setLocalPath (String localPath) {
        this.localPath = localPath;
        return this;
    }

    public String getLocalPath () {
        return this.localPath;
    }

    public long getDuration () {
        return this.duration;
    }

    public int getDurationSeconds () {
        return this.durationSeconds;
    }

    /**
     * durationSeconds is not written; it is recomputed from duration when Message2 reads the JSON
     * back.
     */
    public String toJson() {
        JSONObject audio = new JSONObject();
        try {
            audio
                    .put("localPath", localPath)
                    .put("duration", duration)
                    .put("url", url);
        } catch (Exception e) { }
        return audio.toString();
    }
}
