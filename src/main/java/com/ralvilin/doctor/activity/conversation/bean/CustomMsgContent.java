/*
 * Payload of a CustomMsg: timestamp, msg text, id and redirectUrl.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import java.io.Serializable;

public class CustomMsgContent implements Serializable {

    public long timestamp;
    public String msg;
    public String id;
    public String redirectUrl;
}
