/*
 * Business extras of a message that convert to and from a Map through a fastjson round trip.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Map;

public class ExtraInfo implements Serializable {
    public String ICON;
    public String APPLIED_ID;
    public String CONSULTATION_ID;
    public String HOSPITAL;
    /**
     * Starts as CONSULTATION; the fallback in AdapterMsg.setContentInfo overwrites it with "" when
     * the key is absent.
     */
    public String MSG_LOCATE = ContentInfo.MSG_LOCATE_CONSULTATION;
    public String PATIENT_NAME;
    public String PATIENT_BED_NO;

    public static ExtraInfo fromMap(Map<String, Object> extra) {
        ExtraInfo extraInfo;
        // A null map yields a default instance rather than null.
        if (extra == null)
            extraInfo = new ExtraInfo();
        else {
            // The map is written to JSON text and read back, so keys named like the fields, such
            // as "ICON", fill them.
            extraInfo = JSON.parseObject(JSON.toJSONString(extra), ExtraInfo.class);
        }
        return extraInfo;
    }

    public Map<String, Object> toMap() {
        return JSON.parseObject(JSON.toJSONString(this), Map.class);

    }
}
