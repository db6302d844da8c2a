/*
 * Serializable wrapper that ties an Answer to a show flag, a string category id and an int
 * category index. Answer is itself Serializable, so the pair can be stored together. The only
 * constructor sets all four values.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

public class FollowUpQuestionItemAnswer implements Serializable {
    private Answer answer;
    private boolean show = false;//用于检查是否这个问题需要展示
    private String categoryId;
    private int categoryIndex;

    public FollowUpQuestionItemAnswer(Answer answer, boolean show, String categoryId, int categoryIndex) {
        this.answer = answer;
        this.show = show;
        this.categoryId = categoryId;
        this.categoryIndex = categoryIndex;
    }

    public Answer getAnswer() {
        return answer;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    public boolean isShow() {
        return show;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
