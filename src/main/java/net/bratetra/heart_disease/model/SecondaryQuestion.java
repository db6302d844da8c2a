/*
 * Tracks a second-level question by its id, an optional category id and a string of follow-on
 * question ids. It also carries two flags, show and clicked, which both start false.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Secondary Question
 * 二级问题实体类
 */
public class SecondaryQuestion implements Serializable {
    private String categoryId;
    private boolean clicked = false;
    /**
     * The follow-on ids are kept as one string, not a list, so any splitting or parsing happens
     * outside this class.
     */
    private String followQuestionIds;
    private int questionId;
    private boolean show = false;

    /**
     * Leaves categoryId null and clicked false.
     */
    public SecondaryQuestion(int questionId, String followQuestionIds) {
        this.questionId = questionId;
        this.followQuestionIds = followQuestionIds;
        this.show = false;
    }

    /**
     * Does the same as the two-argument form but also sets categoryId, which is a String even
     * though questionId is an int.
     */
    public SecondaryQuestion(String categoryId, int questionId, String followQuestionIds) {
        this.categoryId = categoryId;
        this.questionId = questionId;
        this.followQuestionIds = followQuestionIds;
        this.show = false;
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public String getFollowQuestionIds() {
        return this.followQuestionIds;
    }

    public int getQuestionId() {
        return this.questionId;
    }

    public boolean isClicked() {
        return this.clicked;
    }

    public boolean isShow() {
        return this.show;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public void setFollowQuestionIds(String followQuestionIds) {
        this.followQuestionIds = followQuestionIds;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
