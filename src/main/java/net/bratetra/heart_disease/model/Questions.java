/*
 * Describes one follow-up question by id, type code and description, with a list of Items choices.
 * Values are stored and returned as given, and the list is null until setItemses runs.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 * Questions
 * 随访问题实体类
 */
public class Questions implements Serializable {
    private String description;
    private List<Items> itemses;
    private int questionId;
    private int type;

    public String getDescription() {
        return this.description;
    }

    public List<Items> getItemses() {
        return this.itemses;
    }

    public int getQuestionId() {
        return this.questionId;
    }

    /**
     * Type is a bare int, and this class defines no constants for its values.
     */
    public int getType() {
        return this.type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setItemses(List<Items> itemses) {
        this.itemses = itemses;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
