/*
 * Message text plus an ExtraInfo of business fields, carried inside AdapterMsg and serializable
 * with it.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import java.io.Serializable;

/**
 * 扩展自己的消息字段
 */

public class ContentInfo implements Serializable {
    public String content;
    public ExtraInfo extra;

    /**
     * This form always creates an ExtraInfo; the two-argument form stores extra as given, null
     * included.
     */
    public ContentInfo() {
        extra = new ExtraInfo();
    }

    public ContentInfo(String content, ExtraInfo extra) {
        this.content = content;
        this.extra = extra;
    }

    public static final String MSG_LOCATE_CONSULTATION = "CONSULTATION";
    public static final String MSG_LOCATE_DPA = "DPA";
    public static final String MSG_LOCATE_DDA = "DDA";
}
