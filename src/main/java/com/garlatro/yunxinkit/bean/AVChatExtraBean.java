package com.garlatro.yunxinkit.bean;

/**
 * The extra text of a call room, written as JSON when the room is created and read back on joining:
 * who created the room, the applying doctor and the consultation. The field names are the JSON keys.
 */
public class AVChatExtraBean {
    public String creator;
    public String applyDoctorId;
    public String consultationId;
}
