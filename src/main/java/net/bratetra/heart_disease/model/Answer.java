/*
 * Serializable value pairing a question id with a string of item ids and free-text content. The
 * only constructor takes all three, and setters can replace each afterwards.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

public class Answer implements Serializable {
    private int questionId;

    private String itemIds;

    private String content;

    public Answer(int questionId, String itemIds, String content) {
        this.questionId = questionId;
        this.itemIds = itemIds;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getItemIds() {
        return itemIds;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setItemIds(String itemIds) {
        this.itemIds = itemIds;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }
}
