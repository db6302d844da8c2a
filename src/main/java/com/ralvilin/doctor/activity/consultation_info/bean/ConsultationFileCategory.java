/*
 * Holds a file's name, URL, id and an integer category, with chainable setters, and turns the
 * category number into a fixed text label.
 */
package com.ralvilin.doctor.activity.consultation_info.bean;

public class ConsultationFileCategory {
    private String name;
    private String fileUrl;
    /**
     * Defaults to 0, so a category never set reads as NOT_CLASSIFIED.
     */
    private int categoryType;
    private String fileId;

    public ConsultationFileCategory setCategoryType(int categoryType) {
        this.categoryType = categoryType;
        return this;
    }

    public ConsultationFileCategory setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public ConsultationFileCategory setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
        return this;
    }

    /**
     * Codes 0 to 4 map to their own labels; any other code, such as 7 or -1, falls past the switch
     * and gets "NOT_CLASSIFIED", the same as 0.
     */
    public String getCategoryLabel() {

        switch (categoryType){
            case 0:
                return "NOT_CLASSIFIED";
            case 1:
                return "CASE_HISTORY";
            case 2:
                return "LABORATORY";
            case 3:
                return "IMAGE";
            case 4:
                return "OTHER";
        }
        return "NOT_CLASSIFIED";
    }

    public ConsultationFileCategory setFileId(String fileId) {
        this.fileId = fileId;
        return this;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileId() {
        return fileId;
    }
}
