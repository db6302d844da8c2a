package com.ralvilin.doctor.activity.add_consultation.bean;

/**
 * One attachment of a consultation record; setters return this for chaining.
 */
public class CaseAttachment {

    //类型: 1 CASE_HISTORY, 2 LABORATORY, 3 IMAGE
    private int type;
    private String caseId;
    private String url;
    private String fileName;
    private String title;
    private String description;
    private boolean selected;
    /**
     * position and timestamp are only stored and returned here; nothing in this class orders
     * attachments by them.
     */
    private int position;
    private long timestamp;

    public CaseAttachment setPosition(int position) {
        this.position = position;
        return this;
    }

    public CaseAttachment setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public CaseAttachment setCaseId(String caseId) {
        this.caseId = caseId;
        return this;
    }

    public CaseAttachment setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public String getCaseId() {
        return caseId;
    }

    public CaseAttachment setType(int type) {
        this.type = type;
        return this;
    }

    public CaseAttachment setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CaseAttachment setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public CaseAttachment setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public CaseAttachment setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }

    //未知类型按 CASE_HISTORY 处理
    public String getTypeName() {
        String s;
        // A type that was never set is 0, so it also reads as CASE_HISTORY while getType still
        // returns 0. For example, type 2 gives LABORATORY and type 7 gives CASE_HISTORY.
        switch (type) {
            case 2:
                s = "LABORATORY";
                break;
            case 3:
                s = "IMAGE";
                break;
            case 1:
            default:
                s = "CASE_HISTORY";
        }
        return s;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
