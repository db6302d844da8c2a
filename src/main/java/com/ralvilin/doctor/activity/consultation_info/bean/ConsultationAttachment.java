/*
 * Holds one consultation attachment: id, name, content, numeric type, local file path and size.
 * Every setter returns this so parsing code can chain them, as ConsultationInfo and
 * ConsultationRecord do when they build entries from attachment JSON.
 */
package com.ralvilin.doctor.activity.consultation_info.bean;

public class ConsultationAttachment {
    private String id;
    private String name;
    private String content;
    /**
     * Filled by the parsing code from the JSON key "description", read as an int.
     */
    private int type;
    /**
     * Empty rather than null when the parsed JSON has no localPath key, since optString returns ""
     * for a missing key.
     */
    private String localPath;
    private long size;

    public long getSize() {
        return size;
    }

    public ConsultationAttachment setType(int type) {
        this.type = type;
        return this;
    }

    public ConsultationAttachment setSize(long size) {
        this.size = size;
        return this;
    }

    public ConsultationAttachment setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    public ConsultationAttachment setId(String id) {
        this.id = id;
        return this;
    }

    public String getLocalPath() {
        return localPath;
    }

    public int getType() {
        return type;
    }

    public ConsultationAttachment setName(String name) {
        this.name = name;
        return this;
    }

    public ConsultationAttachment setContent(String content) {
        this.content = content;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

}
