/*
 * Mutable record that holds a draft answer and the upload details of one file in the same object,
 * with no method linking the two groups of fields. Every setter returns this, so an object is
 * built by chaining, such as new Draft().setId(1).setContent("text"). Two status fields coexist,
 * the int status and the String state, and nothing keeps them in step. getMessage swaps a null
 * message for an empty string and keeps it.
 */
package com.ralvilin.doctor.activity.discovery.model;

public class Draft {
    /**
     * These labels are plain static String fields, not final constants. They are the values of
     * state (stored in the "status" column), not of the int status below.
     */
    public static String STATE_PREPARING = "preparing";
    public static String STATE_UPLOADING = "uploading";
    public static String STATE_SUCCESSFULLY = "successfully";
    public static String STATE_FAILED = "failed";
    /**
     * Separate from state: setState(STATE_FAILED) leaves getStatus() at its earlier value, which
     * is 0 for a new Draft.
     */
    private int status;
    private String message;     // 失败原因
    private String filePath;     // 文件路径
    private String name;        // 文件名称
    private String type;        // 类型
    private String url;         // 上传之后的url地址
    private String thumbnail;   // 缩略图
    private String localPath;   // 原始文件路径

    public int getStatus() {
        return status;
    }

    public Draft setStatus(int status) {
        this.status = status;
        return this;
    }

    public Draft setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public Draft setName(String name) {
        this.name = name;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public Draft setType(String type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public Draft setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores "" in place of a null message, so a reason that was never set reads as "" and callers
     * can show it without a null check.
     */
    public String getMessage() {
        if (message == null) {
            message = "";
        }
        return message;
    }

    public Draft setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Draft setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public Draft setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * An int, unlike the String ids beside it; it reads 0 until setId is called.
     */
    private int id;
    private String questionId;
    /**
     * Independent of the int id; neither setter touches the other field.
     */
    private String answerId;
    private String content;
    private String doctorAndHospitalId;
    private String createTime;
    /**
     * setState stores any String, null included, without checking it against the STATE_ labels.
     */
    private String state;

    public Draft setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

    public Draft setQuestionId(String questionId) {
        this.questionId = questionId;
        return this;
    }

    public String getQuestionId() {
        return questionId;
    }

    public Draft setAnswerId(String answerId) {
        this.answerId = answerId;
        return this;
    }

    public String getAnswerId() {
        return answerId;
    }

    public Draft setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    public Draft setDoctorAndHospitalId(String doctorAndHospitalId) {
        this.doctorAndHospitalId = doctorAndHospitalId;
        return this;
    }

    public String getDoctorAndHospitalId() {
        return doctorAndHospitalId;
    }

    public Draft setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Draft setState(String state) {
        this.state = state;
        return this;
    }

    public String getState() {
        return state;
    }
}
