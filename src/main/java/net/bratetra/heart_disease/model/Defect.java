/*
 * Serializable link from an int category id to a string of defect ids. Its fields are public and
 * also have accessors, so either path reads and changes the same values.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

public class Defect implements Serializable {
    public int categoryId;
    public String defectIds;

    public Defect() {
    }

    public Defect(int categoryId, String defectIds) {
        this.categoryId = categoryId;
        this.defectIds = defectIds;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getDefectIds() {
        return defectIds;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDefectIds(String defectIds) {
        this.defectIds = defectIds;
    }
}
