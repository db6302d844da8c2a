/*
 * Push-message constants: two integer codes, the string type names a push can carry, and two
 * static lists that sort those names into notification types and pass-through types. The lists are
 * filled once, in static blocks, when the class is first loaded. Each block must stay below the
 * list it fills, because static initializers run in textual order and an earlier block would see a
 * null list. Both lists are public, non-final and mutable, so code anywhere can change them after
 * loading.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import java.util.ArrayList;
import java.util.List;

public class PushType {

    /**
     * Integer codes, unlike CHAT_NOTIFY_CLICK below, which is text and must be compared with
     * equals.
     */
    public static final int CUSTOM_MSG_COMMON_PUSH = 80008;
    public static final int CUSTOM_MSG_THROUGH_PUSH = 80009;     //透传

    public static final String NEW_CONSULTATION = "NEW_CONSULTATION";
    public static final String OTHER_LOGIN = "OTHER_LOGIN";  //其它端登录
    public static final String UNPROCESSED_CONSULTATION = "UNPROCESSED_CONSULTATION"; //未处理会诊
    public static final String CONSULTATION_ANSWERED = "CONSULTATION_ANSWERED";  //会诊已接诊
    public static final String CONSULTATION_ADD_ADVICE = "CONSULTATION_ADD_ADVICE";
    public static final String CONSULTATION_ADD_MEDIA = "CONSULTATION_ADD_MEDIA";
    public static final String CONSULTATION_ADD_CASEHISTORY = "CONSULTATION_ADD_CASEHISTORY";
    public static final String CONSULTATION_ADD_DICOM = "CONSULTATION_ADD_DICOM";
    public static final String CONSULTATION_UNANSWERD_AND_EXPIRED = "CONSULTATION_UNANSWERD_AND_EXPIRED";//会诊未处理同时超时未处理
    public static final String MEDIAS_QANDA = "MEDIAS_QANDA";
    public static final String MEDIAS_NEW_ARRIVAL = "MEDIAS_NEW_ARRIVAL";
    public static final String ADD_FRIEND = "ADD_FRIEND";   //加好友
    public static final String AGREE_ADD_FRIEND = "AGREE_ADD_FRIEND"; //通过好友
    public static final String AGREE_TRANSFER_HOSPITAL = "AGREE_TRANSFER_HOSPITAL"; //同意转诊
    public static final String NOTICE_TASK = "NOTICE_TASK";
    public static final String LAB_PUSH = "LAB_PUSH";
    public static final String AI_SCREEING_NOTICE = "AI_SCREEING_NOTICE"; //AI筛查
    public static final String HAVE_MONEY_NOTICE = "HAVE_MONEY_NOTICE";

    /**
     * The names from here to INDEX_BANNER_MODULE are the ones added to sThroughType rather than
     * sNotifyType.
     */
    public static final String NEW_CONSULTATION_APPLY = "NEW_CONSULTATION_APPLY";
    public static final String CHANGE_CONSULTATION_RELATION = "CHANGE_CONSULTATION_RELATION";
    public static final String NEW_RESOURCE = "NEW_RESOURCE";
    public static final String USER_PASS_CHECK = "USER_PASS_CHECK";  // 审核通过
    public static final String DELETE_CONSULTATION = "DELETE_CONSULTATION"; // 删除会诊
    public static final String INDEX_MESSAGE_LIST = "INDEX_MESSAGE_LIST"; // 消息列表状态
    public static final String INDEX_BUSINESS_MODULE = "INDEX_BUSINESS_MODULE"; // 业务模块状态
    public static final String INDEX_BANNER_MODULE = "INDEX_BANNER_MODULE"; // 轮播图

    public static final String CHAT_NOTIFY_CLICK = "90009";

    /**
     * Holds 18 names; HAVE_MONEY_NOTICE is also in sThroughType, so a type checked against both
     * lists matches both.
     */
    public static List<String> sNotifyType = new ArrayList<>();

    static {
        sNotifyType.add(NEW_CONSULTATION);
        sNotifyType.add(OTHER_LOGIN);
        sNotifyType.add(UNPROCESSED_CONSULTATION);
        sNotifyType.add(CONSULTATION_ANSWERED);
        sNotifyType.add(CONSULTATION_ADD_ADVICE);
        sNotifyType.add(CONSULTATION_ADD_MEDIA);
        sNotifyType.add(CONSULTATION_ADD_CASEHISTORY);
        sNotifyType.add(CONSULTATION_ADD_DICOM);
        sNotifyType.add(CONSULTATION_UNANSWERD_AND_EXPIRED);
        sNotifyType.add(MEDIAS_QANDA);
        sNotifyType.add(MEDIAS_NEW_ARRIVAL);
        sNotifyType.add(ADD_FRIEND);
        sNotifyType.add(AGREE_ADD_FRIEND);
        sNotifyType.add(AGREE_TRANSFER_HOSPITAL);
        sNotifyType.add(NOTICE_TASK);
        sNotifyType.add(LAB_PUSH);
        sNotifyType.add(AI_SCREEING_NOTICE);
        sNotifyType.add(HAVE_MONEY_NOTICE);
    }

    /**
     * Holds 9 names: the eight declared in the second group plus HAVE_MONEY_NOTICE.
     */
    public static List<String> sThroughType = new ArrayList<>();

    static {
        sThroughType.add(NEW_CONSULTATION_APPLY);
        sThroughType.add(CHANGE_CONSULTATION_RELATION);
        sThroughType.add(NEW_RESOURCE);
        sThroughType.add(USER_PASS_CHECK);
        sThroughType.add(DELETE_CONSULTATION);
        sThroughType.add(INDEX_MESSAGE_LIST);
        sThroughType.add(INDEX_BUSINESS_MODULE);
        sThroughType.add(INDEX_BANNER_MODULE);
        sThroughType.add(HAVE_MONEY_NOTICE);
    }
}
