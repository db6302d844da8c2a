/*
 * Holds one follow-up category for reading only. Nothing in the class assigns its four fields, so
 * each getter returns null until they are filled from outside the class.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 * FollowUpCategory
 * 随访大分类实体类: its description, the comma-separated image paths and its questions.
 */
public class FollowUpCategory implements Serializable {
    private String categoryId;
    private String description;
    private String path;
    private List<FollowUpQuestion> questions;

    public String getCategoryId() {
        return this.categoryId;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up in the category.
     */
    public List<FollowUpQuestion> getQuestions() {
        return this.questions;
    }
}
