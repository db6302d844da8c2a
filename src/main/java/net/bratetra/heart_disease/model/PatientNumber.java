/*
 * Holds a public name and count pair. The only constructor needs both values, and the fields can
 * be changed directly afterwards.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 *  Patient Number
 *  显示分工诊疗情况实体类
 */
public class PatientNumber implements Serializable {
    public String name;
    public int sum;

    public PatientNumber(String name, int sum) {
        this.name = name;
        this.sum = sum;
    }
}
