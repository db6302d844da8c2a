/*
 * Pairs a numeric phase id with its description text, both set and read through plain accessors.
 * The id starts at 0 and the description at null.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Phase
 * 不同阶段实体类
 */
public class Phase implements Serializable {
    private String description;
    private int phaseId;

    public String getDescription() {
        return this.description;
    }

    public int getPhaseId() {
        return this.phaseId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPhaseId(int phaseId) {
        this.phaseId = phaseId;
    }
}
