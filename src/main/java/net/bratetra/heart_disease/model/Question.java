/*
 * Read-only pair of two strings. Nothing in the class assigns either field, so both getters return
 * null unless they are filled from outside.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Question
 * 问题及答案实体类
 */
public class Question implements Serializable {
    private String description;
    private String content;

    public String getDescription() {
        return this.description;
    }

    public String getContent() {
        return this.content;
    }
}
