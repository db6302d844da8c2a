/*
 * Holds one follow-up question for display: its title, its text answers, and a titled list of
 * image attachments. The accessors are plain and there are no defaults, so every field starts
 * null.
 */
package net.bratetra.heart_disease.model;

import java.util.List;

/**
 *  history follow-up question
 *  历史随访问题分类实体类
 */
public class HistoryFollowUpQuestion {
    private List<String> answers;
    private List<Attachment> imagePaths;
    private String imageTitle;
    private String title;

    public List<String> getAnswers() {
        return this.answers;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show in this object.
     */
    public List<Attachment> getImagePaths() {
        return this.imagePaths;
    }

    public String getImageTitle() {
        return this.imageTitle;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public void setImagePaths(List<Attachment> imagePaths) {
        this.imagePaths = imagePaths;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
