/*
 * Pairs a type string with a list of ChildTag labels. Both fields are public, so direct field
 * access and the accessors reach the same values.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 * Impression Tag
 * 关键词导入列表实体类
 */
public class ImpressionTag implements Serializable {
    public List<ChildTag> labels;
    public String type;

    public List<ChildTag> getLabels() {
        return this.labels;
    }

    public String getType() {
        return this.type;
    }

    public void setLabels(List<ChildTag> labels) {
        this.labels = labels;
    }

    public void setType(String type) {
        this.type = type;
    }
}
