/*
 * Serializable defect entry of a string id and a description, and the element type of Category's
 * defect list. It has a no-argument constructor and a full one.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

public class Defects implements Serializable {
    private String defectId;
    private String description;

    public Defects() {
    }

    public Defects(String defectId, String description) {
        this.defectId = defectId;
        this.description = description;
    }

    public String getDefectId() {
        return defectId;
    }

    public String getDescription() {
        return description;
    }

    public void setDefectId(String defectId) {
        this.defectId = defectId;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
