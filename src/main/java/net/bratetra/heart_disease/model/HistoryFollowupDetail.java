/*
 * Holds the details of one follow-up visit: doctor name, evaluation and suggestion text, height
 * and weight as floats, a path string, and lists of issues and question-answer pairs. No field has
 * a default, so the lists and strings are null and the floats are 0 until set.
 */
package net.bratetra.heart_disease.model;

import java.util.List;

/**
 * HistoryFollowupDetail
 * 按照就诊的时间顺序列举信息实体详情类
 */
public class HistoryFollowupDetail {
    private String doctorName;
    private String evaluation;
    /**
     * Height and weight hold 0.0 until set, which reads the same as a stored zero.
     */
    private float height;
    private List<Issue> issueList;
    private String path;
    /**
     * Each QuestionAnswer carries its own order number and completed code. This list keeps
     * whatever order the setter received and is not sorted by them.
     */
    private List<QuestionAnswer> questions;
    private String suggestion;
    private float weight;

    public String getDoctorName() {
        return this.doctorName;
    }

    public String getEvaluation() {
        return this.evaluation;
    }

    public float getHeight() {
        return this.height;
    }

    public List<Issue> getIssueList() {
        return this.issueList;
    }

    public String getPath() {
        return this.path;
    }

    public List<QuestionAnswer> getQuestions() {
        return this.questions;
    }

    public String getSuggestion() {
        return this.suggestion;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setIssueList(List<Issue> issueList) {
        this.issueList = issueList;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setQuestions(List<QuestionAnswer> questions) {
        this.questions = questions;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
