package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Serializable chat message holding a type, an optional duration, content, a time text and a send
 * state. The state constants SEND_SUCCESS, IS_SENDING and SEND_FAIL are 0, 1 and 2, and the type
 * constants TEXT and VOICE are 1 and 2.
 */
public class ChatItem implements Serializable{
    private static final String TAG = "Chat";
    public static final int SEND_SUCCESS = 0;
    public static final int IS_SENDING= 1;
    public static final int SEND_FAIL= 2;
    public static final int TEXT = 1;
    public static final int VOICE= 2;

    private int messageId; //信息唯一标识
    private int type;     //1.文字 2.语音
    private int duration;  //如果为语音则有播放秒数
    private String content;
    private String time;
    private int state; //  1.正在发送 0.发送成功  2发送失败


    public static String getTAG() {
        return TAG;
    }

    public ChatItem(){}
    
    /**
     * Every message built here starts in SEND_SUCCESS, and messageId stays 0 until set. duration
     * is unboxed into an int field, so passing null throws NullPointerException.
     */
    public ChatItem(int type, Integer duration, String content,String time){
        this.type=type;
        this.duration=duration;
        this.content=content;
        this.time=time;
        this.state=SEND_SUCCESS;
    }

    public String getContent() {
        return content;
    }

    public int getDuration() {
        return duration;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getState() {
        return state;
    }

    public String getTime() {
        return time;
    }

    public int  getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }
}
