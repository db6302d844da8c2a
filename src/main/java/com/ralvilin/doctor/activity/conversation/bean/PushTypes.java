/*
 * Two public static lists of push type names, filled in declaration order by static initializers
 * that run once when the class is loaded.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import java.util.ArrayList;
import java.util.List;

public class PushTypes {
    /**
     * The list is public, static and mutable, so a change made through it is seen by every caller.
     * contains compares exactly and is case-sensitive, so entries must match the compared values
     * character for character.
     */
    public static List<String> noticeTypes = new ArrayList<>();
    static {
        noticeTypes.add("NEW_CONSULTATION");
        noticeTypes.add("OTHER_LOGIN");
        noticeTypes.add("UNPROCESSED_CONSULTATION");
        noticeTypes.add("CONSULTATION_ANSWERED");
        noticeTypes.add("CONSULTATION_ADD_ADVICE");
        noticeTypes.add("CONSULTATION_ADD_MEDIA");
        noticeTypes.add("CONSULTATION_ADD_CASEHISTORY");
        noticeTypes.add("CONSULTATION_ADD_DICOM");
        noticeTypes.add("CONSULTATION_UNANSWERD_AND_EXPIRED");
        noticeTypes.add("MEDIAS_QANDA");
        noticeTypes.add("MEDIAS_NEW_ARRIVAL");
        noticeTypes.add("ADD_FRIEND");
        noticeTypes.add("AGREE_ADD_FRIEND");
        noticeTypes.add("AGREE_TRANSFER_HOSPITAL");
        noticeTypes.add("NOTICE_TASK");
        noticeTypes.add("LAB_PUSH");
        noticeTypes.add("AI_SCREEING_NOTICE");
    }

    /**
     * None of these names is also in noticeTypes, so a type is found in at most one of the two
     * lists.
     */
    public static List<String> actionTypes = new ArrayList<>();
    static {
        actionTypes.add("NEW_CONSULTATION_APPLY");
        actionTypes.add("CHANGE_CONSULTATION_RELATION");
        actionTypes.add("NEW_RESOURCE");
        actionTypes.add("USER_PASS_CHECK");
        actionTypes.add("DELETE_CONSULTATION");
    }
}
