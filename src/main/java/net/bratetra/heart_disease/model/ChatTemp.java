/*
 * Chat message record that serves as a row for the xUtils database layer and as a Gson target for
 * server replies. Locally kept fields such as chatId, content and createTime sit beside fields
 * that the server returns.
 */
package net.bratetra.heart_disease.model;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Id;

public class ChatTemp {
    private static final String TAG = "Chat1";
    /**
     * Marks chatId as the key column for the xUtils db layer, separate from the server's message
     * id in msgId.
     */
    @Id
    private int chatId;
    /**
     * Boxed so a missing group can be null rather than 0; callers unboxing getGroupId must check
     * for null first.
     */
    private Integer groupId;
    private int status;//聊天媒体类型 0文本 1语音
    private String content;
    private int chatType;//聊天类型, 0普通 1 一个直播, 10系统模板 20高级模板
    private int patientId;
    private String doctorId;
    /**
     * Held as a long, so it can carry a full millisecond count without overflow.
     */
    private long createTime;
    private int state;
    private int typeId;//如果是模板,这个是模板Id
    /**下面是服务器返回的字段*/
    private String groupName;
    /**
     * Gson reads and writes this field under the JSON key "id" instead of "msgId".
     */
    @SerializedName("id")
    private int msgId;
    /**
     * Boxed, like groupsMessageId, so a reply without the value leaves null instead of 0.
     */
    private Integer audioDuration;
    private Integer groupsMessageId;


    public Integer getAudioDuration() {
        return audioDuration;
    }

    public int getChatId() {
        return chatId;
    }

    public int getChatType() {
        return chatType;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public Integer getGroupsMessageId() {
        return groupsMessageId;
    }

    public int getMsgId() {
        return msgId;
    }

    public int getPatientId() {
        return patientId;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setAudioDuration(Integer audioDuration) {
        this.audioDuration = audioDuration;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public void setGroupsMessageId(Integer groupsMessageId) {
        this.groupsMessageId = groupsMessageId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }



    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
