/*
 * Builds the shared-API endpoint URLs by appending fixed paths to SERVICE_APP_URL, which starts
 * out as the test host.
 */
package net.bratetra.heart_disease.utils;

public class SharedApiUrl {
    public static String TEST_SERVICE_IP = "http://padapi.test.example";
    public static String SERVICE_IP = "http://padapi.example";

    /**
     * Not final, so it can be switched to SERVICE_IP at runtime; every getter reads it on each
     * call, so a switch affects all URLs built afterwards.
     */
    public static String SERVICE_APP_URL = TEST_SERVICE_IP;

    /**
     * 登陆
     */
    public static final String LOGIN = "/api/shared/loginInfo";

    /**
     * 消息列表
     */
    public static final String MESSAGE = "/api/shared/education/dispose";
    /**
     * 更多消息
     */
    public static final String MORE_MESSAGE = "/api/shared/education/message";
    /**
     * 获取签到列表
     */
    public static final String EDUCATION_LIST = "/api/shared/education/grouplist";

    /**
     * 获取指定签到详情列表
     */
    public static final String EDUCATION_DETAIL = "/api/shared/education/grouplist";

    /**
     * Used by LoginUtils.uuidLogin, which appends the token and unionMode query parameters.
     */
    public static String getLOGIN() {
        return SERVICE_APP_URL + LOGIN;
    }

    public static String getMessage() {
        return SERVICE_APP_URL + MESSAGE;
    }

    public static String getMoreMessage() {
        return SERVICE_APP_URL + MORE_MESSAGE;
    }

    public static String getEducationList() {
        return SERVICE_APP_URL + EDUCATION_LIST;
    }

    public static String getEducationDetail() {
        return SERVICE_APP_URL + EDUCATION_DETAIL;
    }
}
