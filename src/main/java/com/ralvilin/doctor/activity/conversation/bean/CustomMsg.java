/*
 * Custom attachment for the NIM messaging SDK, holding a type, a target, a member list and a
 * CustomMsgContent payload; CustomMsgParser reads JSON of this shape back into this class.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import java.util.List;

public class CustomMsg implements MsgAttachment {
    public String type;
    public String toObject;
    public List<String> members;
    public CustomMsgContent content;

    public static final String TYPE_FOLLOWUP_TABLE = "FOLLOWUP_TABLE"; // 随访表
    public static final String TYPE_EVALUATION = "EVALUATION"; // 评价
    public static final String TYPE_DISCOUNT_COUPON = "DISCOUNT_COUPON"; // 优惠券
    public static final String TYPE_SYSTEM_MESSAGES = "SYSTEM_MESSAGES"; // 系统消息
    public static final String TYPE_WELCOME_MESSAGE = "WELCOME_MESSAGE "; // 欢迎消息

    public static final String TO_ALL = "ALL";
    public static final String TO_DOCTOR = "DOCTOR";
    public static final String TO_PATIENT = "PATIENT";
    public static final String TO_PERSON = "PERSON";

    @Override
    public String toJson(boolean send) {
        try {
            return JsonUtils2.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
