/*
 * Public-field record of one answer edit: question id, question type, item id, content and a
 * changed flag. The only constructor sets all five.
 */
package net.bratetra.heart_disease.model;

public class FollowupAnswer {
    public int questionId;
    /** questionId 的 type字段 */
    public int type;
    public int itemId;
    public String content;
    /** 题目的答案是否被改过 */
    public boolean change;

    public FollowupAnswer(int questionId, int type, int itemId, String content, boolean change) {
        this.questionId = questionId;
        this.type = type;
        this.itemId = itemId;
        this.content = content;
        this.change = change;
    }
}
