// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.attachment.FileAttachment): an
// attachment backed by a file. path is the local copy (null on a receiver until it is downloaded), url
// where the stand-in keeps the uploaded copy.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAttachment implements MsgAttachment {
    protected String path;
    protected String url;
    protected long size;
    protected String displayName;
    protected String extension;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** The JSON keys each attachment kind writes; subclasses add theirs. */
    protected void putJson(JSONObject json, boolean send) throws JSONException {
        json.put("url", url);
        json.put("size", size);
        json.put("name", displayName);
        json.put("ext", extension);
        // The local path means nothing to a receiver, so only a local copy keeps it.
        if (!send) {
            json.put("path", path);
        }
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            putJson(json, send);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /** A copy for another client: same upload, no local file. */
    public FileAttachment copyForReceiver() {
        FileAttachment copy = newInstance();
        copyTo(copy);
        copy.path = null;
        return copy;
    }

    protected FileAttachment newInstance() {
        return new FileAttachment();
    }

    protected void copyTo(FileAttachment other) {
        other.path = path;
        other.url = url;
        other.size = size;
        other.displayName = displayName;
        other.extension = extension;
    }
}
