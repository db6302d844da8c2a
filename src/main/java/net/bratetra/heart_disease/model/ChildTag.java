package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * ChildTag
 * 印象标签组内的单个标签实体类
 */
public class ChildTag implements Serializable {
    private int labelId;
    private String name;
    /**
     * 1 when the label is picked on the evaluation screen, 0 otherwise. Public, like the fields
     * of ImpressionTag.
     */
    public int selected;

    public int getLabelId() {
        return this.labelId;
    }

    public String getName() {
        return this.name;
    }
}
