/*
 * Extends ChatTemp with a log id, an article id and a log text, each reached through plain
 * accessors.
 */
package net.bratetra.heart_disease.model;

import com.google.gson.annotations.SerializedName;

/**
 * Task Chat Temp
 * 	任务交谈模板实体类
 */
public class TaskChatTemp extends ChatTemp{
    /**
     * Spelled LogId with a capital L. Gson, which keys by field name by default, reads and writes
     * it as LogId.
     */
    private int LogId;
    private int articleId;

    /**
     * Gson maps the JSON key failureDescription to this field instead of the name log.
     */
    @SerializedName("failureDescription")
    private String log;

    public int getArticleId() {
        return this.articleId;
    }

    public String getLog() {
        return this.log;
    }

    public int getLogId() {
        return this.LogId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setLogId(int logId) {
        this.LogId = logId;
    }
}
