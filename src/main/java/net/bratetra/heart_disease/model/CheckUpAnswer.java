/*
 * Mutable pair of a defect id and a yes/no flag, with public fields.
 */
package net.bratetra.heart_disease.model;

public class CheckUpAnswer {
    /** Relation : defect.defectId */
    public String defectId;
    /** 有(true)/没有（false） */
    public boolean change;

    public CheckUpAnswer() {
    }

    public CheckUpAnswer(String defectId, boolean change) {
        this.defectId = defectId;
        this.change = change;
    }
}
