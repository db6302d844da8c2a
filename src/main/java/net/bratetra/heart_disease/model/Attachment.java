/*
 * A serializable pair of a numeric id and a file path; only the path has a getter.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Attachment
 * 附件实体类
 */
public class Attachment implements Serializable {
    private int id;
    private String path;

    public Attachment() {
    }

    public Attachment(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
