/*
 * A Serializable holder of push notice data as public fields with no behaviour; each field is
 * null, 0 or false until something assigns it.
 */
package com.ralvilin.doctor.activity.conversation.bean;

public class PushNotify implements java.io.Serializable {
    public String id;
    public String msgId;
    public String rsid;
    public String questionId;
    public String questionDoctorAndHId;
    public String noticeUrl;
    public String url;
    public String aiUrl;
    public String receiverId;
    public String sendObject;
    public String labId;
    public String pushId;
    public int state;
    public String time;
    public String type;
    public String message;
    public String itemTitle;
    public String uuid;
    public String videoDoctorAndHId;
    public String iconUrl;
    public String resourceId;

    // Fields of the notices listed on the home screen (HomeFragment, ServerNotifyActivity).
    public String messageType;
    public String noticeType;
    public String title;
    public String content;
    public String consultationId;
    public String conversationId;
    public String imageUrl;
    public String redirectTo;
    public String redirectUrl;
    /**
     * Primitive fields default to 0 and false, so an unset value cannot be told apart from a real
     * 0 or false.
     */
    public int sendingStatus;
    public boolean localRead;

}
