/*
 * Read-only record of one feedback issue. No code in the class assigns its fields, so orderNumber
 * reads 0 and both strings read null unless they are set from outside.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Issue
 * 随访反馈问题实体类
 */
public class Issue implements Serializable {
    private int orderNumber;
    private String description;
    private String content;

    public int getOrderNumber() {
        return this.orderNumber;
    }

    public String getDescription() {
        return this.description;
    }

    public String getContent() {
        return this.content;
    }
}
