/*
 * Serializable bundle of an article text, a labels string, an int status and a list of ChatItem
 * messages. ChatItem is Serializable too, so the message list can go along when its list type
 * allows.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

public class Education implements Serializable  {
    private String article;
    private String labels;
    private int status;
    private List<ChatItem> message;

    public String getArticle() {
        return article;
    }

    public String getLabels() {
        return labels;
    }

    public int getStatus() {
        return status;
    }

    public List<ChatItem> getMessage() {
        return message;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

    public void setMessage(List<ChatItem> message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
