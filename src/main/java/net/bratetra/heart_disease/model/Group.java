/*
 * Holds a named group with a status flag, a count, an article, labels, a log id and a list of chat
 * items. Each field is read and written only through its getter and setter, and none of them
 * checks its input.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 * Group
 * 分组实体类
 */
public class Group implements Serializable {
    /**
     * These are the status values for the status field, but nothing in this class makes status
     * hold one of them.
     */
    public static final int DONE = 1;
    public static final int UNDONE = 0;

    private String article;
    private String labels;
    private int logId = 0;
    private List<ChatItem> message;
    private String name;
    private int num = 0;
    private int status;

    public Group() {
    }

    /**
     * Sets only status, name and num. Article, labels and message stay null, and logId stays 0.
     */
    public Group(int status, String name, int num) {
        this.status = status;
        this.name = name;
        this.num = num;
    }

    public String getArticle() {
        return this.article;
    }

    public String getLabels() {
        return this.labels;
    }

    public int getLogId() {
        return this.logId;
    }

    public List<ChatItem> getMessage() {
        return this.message;
    }

    public String getName() {
        return this.name;
    }

    public int getNum() {
        return this.num;
    }

    public int getStatus() {
        return this.status;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public void setMessage(List<ChatItem> message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
