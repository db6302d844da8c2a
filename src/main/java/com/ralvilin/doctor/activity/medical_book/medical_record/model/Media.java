/*
 * Plain data holder for one attached file: public fields for its type, name, size, links, ordering
 * and status codes, with no behavior of its own.
 */
package com.ralvilin.doctor.activity.medical_book.medical_record.model;

/**
 * Media entity
 */
public class Media {

    public int id;
    public String fileType;
    public String fileName;
    public int fileSize;
    public String url;
    public String thumbUrl;
    public String remark;
    public int orders;
    public int listId;
    public String createDate;
    public String modifyDate;
    public int status;
    public int fileSource;

}
