/*
 * Follow-up question definition that also carries its current answer and display state. Defaults
 * give a new question an empty answer, level 1, and both visibility flags true, so it starts
 * shown. A multiple-choice question lists its options in items, and each option names follow-up
 * question ids through its followQuestionIds field. categoryId is a String here, unlike the int id
 * in Category.
 */
package net.bratetra.heart_disease.model;

import java.util.List;

public class FollowUpQuestion {
    /**
     * Starts as an empty string rather than null, so callers can use the answer before any is set.
     */
    private String answer = "";
    private String categoryId;
    private String description;
    private int inputType;
    //if 多项选择,则其下有多个items
    private List<FollowUpQuestionItem> items;
    private int level = 1;
    private int orderNumber;
    private int questionId;
    private boolean show=true;  //显示与否
    /**
     * Kept apart from show, so a question's own flag and its parent's flag can be changed
     * independently.
     */
    private boolean topQuestionShow=true; //此题的上级题目显示与否
    private String tip;
    private int type;
    private String unit;

    public String getAnswer() {
        return answer;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public int getInputType() {
        return inputType;
    }

    public List<FollowUpQuestionItem> getItems() {
        return items;
    }

    public int getLevel() {
        return level;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String getTip() {
        return tip;
    }

    public int getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isTopQuestionShow() {
        return topQuestionShow;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setItems(List<FollowUpQuestionItem> items) {
        this.items = items;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setTopQuestionShow(boolean topQuestionShow) {
        this.topQuestionShow = topQuestionShow;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
