/*
 * Holds one answered question: its order number, description, a completed code and the answer
 * content. The single constructor sets all four, and setters can change them afterwards.
 */
package net.bratetra.heart_disease.model;

/**
 *  QuestionAnswer
 *  问题及答案及按照就诊的时间顺序列举信息实体类
 */
public class QuestionAnswer {
    /**
     * Completed is an int, not a boolean, and this class gives no meaning to its values.
     */
    private int completed;
    private String content;
    private String description;
    private int orderNumber;

    /**
     * There is no no-argument constructor, so every instance needs all four values. The argument
     * order differs from the order in which the fields are declared.
     */
    public QuestionAnswer(int orderNumber, String description, int completed, String content) {
        this.orderNumber = orderNumber;
        this.description = description;
        this.completed = completed;
        this.content = content;
    }

    public int getCompleted() {
        return this.completed;
    }

    public String getContent() {
        return this.content;
    }

    public String getDescription() {
        return this.description;
    }

    public int getOrderNumber() {
        return this.orderNumber;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }
}
