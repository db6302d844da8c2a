/*
 * Carries one attachment of a consultation case: a numeric type, the case and consultation ids,
 * url, file name, status, a selection flag, a position and a file size. Each setter stores its
 * value and returns the same object, so calls can be chained, as in new
 * CaseAttachment().setType(3).setUrl(u).setFileName(n). getTypeName turns the numeric type into
 * one of three fixed names.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

public class CaseAttachment {

    //类型: 1 CASE_HISTORY, 2 LABORATORY, 3 IMAGE
    private int type;
    private String caseId;
    private String url;
    private String fileName;
    private String consultationId;
    private String status;
    /**
     * Plain boolean, false for a new object until setSelected(true) is called.
     */
    private boolean selected;
    /**
     * position and fileSize are only stored and returned here; nothing in this class orders
     * attachments by them.
     */
    private int position;
    private long fileSize;

    public CaseAttachment setPosition(int position) {
        this.position = position;
        return this;
    }

    public CaseAttachment setFileSize(long fileSize) {
        this.fileSize = fileSize;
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

    public CaseAttachment setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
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

    public CaseAttachment setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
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
        // Example: type 2 gives LABORATORY and 3 gives IMAGE, while 1, an unset 0 or any other
        // code such as 7 falls to the shared branch and gives CASE_HISTORY.
        String s;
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

    public long getFileSize() {
        return fileSize;
    }
}
