/*
 * Serializable record of a task group, holding its id, a combined name, several integer counters
 * and a log id. Two static nested beans sit beside it: Label, an id and name pair, and Article, a
 * content piece tied to a group by groupsId.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

public class DoctorClientGroup implements Serializable{
    private static final String TAG = "TaskGroup";
    private int groupsId;//直播任务的id
    private String name; //任务多种特征名称的集合
    /**
     * total, invalidData and hasCompletedDaily are independent ints; nothing here keeps them
     * consistent with one another.
     */
    private int total;
    private int invalidData;//无效数据
    private int hasCompletedDaily;
    private int logId;

    public int getGroupsId() {
        return groupsId;
    }

    public int getHasCompletedDaily() {
        return hasCompletedDaily;
    }

    public int getInvalidData() {
        return invalidData;
    }

    public int getLogId() {
        return logId;
    }
        
    public String getName() {
        return name;
    }

    public int getTotal() {
        return total;
    }

    public void setGroupsId(int groupsId) {
        this.groupsId = groupsId;
    }

    public void setHasCompletedDaily(int hasCompletedDaily) {
        this.hasCompletedDaily = hasCompletedDaily;
    }

    public void setInvalidData(int invalidData) {
        this.invalidData = invalidData;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Static, so it can be created without an outer instance. The nested classes do not implement
     * Serializable themselves.
     */
    public static class Label{
        private int labelId;//标签Id
        private String name; //标签名称

        public int getLabelId() {
            return labelId;
        }

        public String getName() {
            return name;
        }

        public void setLabelId(int labelId) {
            this.labelId = labelId;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class Article{
        private int articleId;
        /**
         * Holds the same kind of id as the outer groupsId, which ties an article to its group.
         */
        private int groupsId;
        private String content;
        private int orderCode; //内容文章排序

        public int getArticleId() {
            return articleId;
        }

        public String getContent() {
            return content;
        }

        public int getGroupsId() {
            return groupsId;
        }

        public int getOrderCode() {
            return orderCode;
        }

        public void setArticleId(int articleId) {
            this.articleId = articleId;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setGroupsId(int groupsId) {
            this.groupsId = groupsId;
        }

        public void setOrderCode(int orderCode) {
            this.orderCode = orderCode;
        }
    }
}
