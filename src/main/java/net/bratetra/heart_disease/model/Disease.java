/*
 * A serializable disease entry with a read-only id and name; nothing here sets either field.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Disease
 * 病种实体类
 */
public class Disease implements Serializable {
    private int diseaseId;
    private String name;

    public int getDiseaseId() {
        return this.diseaseId;
    }

    public String getName() {
        return this.name;
    }
}
