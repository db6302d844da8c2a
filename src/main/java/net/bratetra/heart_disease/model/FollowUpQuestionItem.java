/*
 * One option of a follow-up question, with its display content, input type, order number and the
 * follow-up question ids it points to. The field defaults tell unset values from real ones:
 * inputType starts at -1, and followQuestionIds starts as an empty string, meaning no follow-ups.
 */
package net.bratetra.heart_disease.model;

public class FollowUpQuestionItem{
    private String content;
    /**
     * -1 marks "not set", so any value from 0 upward can be a real input type.
     */
    private int inputType = -1;
    private int itemId;
    /** 当Multiple_Choice中输入框有多个时,用于排序 */
    private int orderNumber;
    private String tip;
    private String unit;
    /**与questionId对应 多个用,隔开 */
    private String followQuestionIds = "";

    public String getContent() {
        return content;
    }

    public String getFollowQuestionIds() {
        return followQuestionIds;
    }

    public int getInputType() {
        return inputType;
    }

    public int getItemId() {
        return itemId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getTip() {
        return tip;
    }

    public String getUnit() {
        return unit;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFollowQuestionIds(String followQuestionIds) {
        this.followQuestionIds = followQuestionIds;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
