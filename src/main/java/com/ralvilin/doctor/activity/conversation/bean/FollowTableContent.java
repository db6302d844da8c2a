package com.ralvilin.doctor.activity.conversation.bean;

import java.io.Serializable;

/**
 * Body of a FOLLOWUP_TABLE custom chat message: the follow-up record's name, the discharge time
 * and the patient's relation to the record, parsed from the message JSON.
 */
public class FollowTableContent implements Serializable {
    public String recordName;
    public String outHosTime;
    public String recordRelation;
}
