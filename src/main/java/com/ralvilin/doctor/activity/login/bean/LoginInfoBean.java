/*
 * Login response data; skipHomePage in CommonWebViewActivity compares checkStatus with the three
 * constants below to choose whether to open the main screen or reload the user page.
 */
package com.ralvilin.doctor.activity.login.bean;

public class LoginInfoBean {

    /**
     * 审核通过.
     */
    public static final String PASS_CHECK = "PASS_CHECK";

    /**
     * 未提交认证.
     */
    public static final String NOT_CHECK = "NOT_CHECK";

    /**
     * 审核中.
     */
    public static final String CHECKING = "CHECKING";

    public boolean isSuccess;
    public long time;
    public String userId;
    public String imToken;
    public String checkStatus;
    public int leftTime;
    /**
     * Serialized to JSON and wrapped as {"code":0,"data":...} before it is saved as cached doctor
     * info.
     */
    public DoctorInfoWrapper doctorInfo;
    public boolean hasConsultationCircle;
    public boolean hasStandalonePassword;

}
