/*
 * Hands the messaging SDK a parser that turns a custom attachment's JSON string into a CustomMsg.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import android.util.Log;

import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

import java.lang.reflect.Type;

public class CustomMsgParser implements MsgAttachmentParser {

    @Override
    public MsgAttachment parse(String s) {

        MsgAttachment attachment = (MsgAttachment) JsonUtils2.fromJson(s, (Type) CustomMsg.class);

        // A null result is logged with the raw input and still returned to the caller unchanged.
        if (attachment == null) {
            Log.d("asdfasdfads", s);
        }

        return attachment;
    }

}
