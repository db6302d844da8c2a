/*
 * Holds a file attachment's URL, local path and thumbnail path with chaining setters, and writes
 * them as the JSON that Message2.setFile(String) reads.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import org.json.JSONObject;

public class FileInfo {
    private String thumbLocalPath;
    private String localPath;
    private String url;

    public FileInfo setThumbLocalPath (String thumbLocalPath) {
        this.thumbLocalPath = thumbLocalPath;
        return this;
    }

    public String getThumbLocalPath () {
        return this.thumbLocalPath;
    }

    public FileInfo setLocalPath (String localPath) {
        this.localPath = localPath;
        return this;
    }

    public String getLocalPath () {
        return this.localPath;
    }

    public FileInfo setUrl (String url) {
        this.url = url;
        return this;
    }

    public String getUrl () {
        return this.url;
    }

    /**
     * The thumbnail key is written as "thumLocalPath", the spelling Message2 reads, so both sides
     * must change together. org.json's put leaves out null fields, and optString later turns a
     * missing key into an empty string.
     */
    public String toJson() {
        JSONObject file = new JSONObject();
        try {
            file
                    .put("localPath", localPath)
                    .put("thumLocalPath", thumbLocalPath)
                    .put("url", url);
        } catch (Exception e) { }
        return file.toString();
    }
}
