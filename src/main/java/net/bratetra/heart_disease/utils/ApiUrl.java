/*
 * Builds full endpoint addresses by putting SharedApiUrl.SERVICE_APP_URL in front of one relative
 * path constant. Every getter is a single concatenation with no separator added. Each path already
 * starts with a slash, so a base ending in a slash would produce a double slash. The query string
 * is never part of the result: with a base B, getLogin returns B + "/api/login", and the caller
 * turns that into B/api/login?telephone=...&password=....
 */
package net.bratetra.heart_disease.utils;

/**
 * The module's own (non-shared) API, on the same host as SharedApiUrl. Callers append the query
 * string themselves. The code keeps no record of these paths; they follow the names of the
 * getters and must match the server.
 */
public class ApiUrl {

    /**
     * 登录 ?telephone=&password=
     */
    public static final String LOGIN = "/api/login";
    /**
     * 病种列表
     */
    public static final String DISEASE_TYPE = "/api/disease/type";
    /**
     * 患者教育分组列表
     */
    public static final String EDUCATION_LIST = "/api/education/grouplist";
    /**
     * 待处理随访患者
     */
    public static final String PENDING_PATIENT_LIST = "/api/followup/pending";
    /**
     * 患者的随访记录 ?patientId=
     */
    public static final String FOLLOWUP_LIST = "/api/followup/list";
    /**
     * 未处理随访详情 ?replyId=
     */
    public static final String FOLLOWUP_UNDISPOSED = "/api/followup/undisposed";
    /**
     * 已处理随访详情 ?replyId=
     */
    public static final String FOLLOWUP_DISPOSED = "/api/followup/disposed";
    /**
     * 提交随访评价 ?replyId=&evaluation=&suggestion=&answer=&labelIds=
     */
    public static final String FOLLOWUP_EVALUATION = "/api/followup/evaluation";
    /**
     * 查询患者
     */
    public static final String QUERY_PATIENTS = "/api/patient/query";
    /**
     * 预审列表 ?index=
     */
    public static final String CHECKUP_LIST = "/api/checkup/list";
    /**
     * 预审详情 ?replyId=
     */
    public static final String CHECKUP_DETAIL = "/api/checkup/detail";
    /**
     * 提交预审结果 ?replyId=&approval=&defectIds=
     */
    public static final String CHECKUP_RESULT = "/api/checkup/result";
    /**
     * 意见反馈 ?content=
     */
    public static final String HOME_SUGGEST = "/api/home/suggest";
    /**
     * 统计
     */
    public static final String SUMMARY = "/api/statistics/summary";

    /**
     * The telephone and password travel as query values on this address, so the caller has to
     * URL-encode them before appending.
     */
    public static String getLogin() {
        return SharedApiUrl.SERVICE_APP_URL + LOGIN;
    }

    /**
     * Its path comment lists no query parameters, like those of getEducationList,
     * getPendingPatientList, getQueryPatients and getSummary.
     */
    public static String getDiseaseType() {
        return SharedApiUrl.SERVICE_APP_URL + DISEASE_TYPE;
    }

    public static String getEducationList() {
        return SharedApiUrl.SERVICE_APP_URL + EDUCATION_LIST;
    }

    public static String getPendingPatientList() {
        return SharedApiUrl.SERVICE_APP_URL + PENDING_PATIENT_LIST;
    }

    public static String getFollowupList() {
        return SharedApiUrl.SERVICE_APP_URL + FOLLOWUP_LIST;
    }

    /**
     * Takes the same replyId as getFollowupDisposed. Only the path differs, and it selects the
     * undisposed detail rather than the disposed one.
     */
    public static String getFollowupUnDisposed() {
        return SharedApiUrl.SERVICE_APP_URL + FOLLOWUP_UNDISPOSED;
    }

    public static String getFollowupDisposed() {
        return SharedApiUrl.SERVICE_APP_URL + FOLLOWUP_DISPOSED;
    }

    /**
     * All five values, including labelIds, go into one query string built by the caller. How
     * several label ids are joined into one value is left to that caller.
     */
    public static String getFollowupEvaluation() {
        return SharedApiUrl.SERVICE_APP_URL + FOLLOWUP_EVALUATION;
    }

    public static String getQueryPatients() {
        return SharedApiUrl.SERVICE_APP_URL + QUERY_PATIENTS;
    }

    public static String getCheckupList() {
        return SharedApiUrl.SERVICE_APP_URL + CHECKUP_LIST;
    }

    /**
     * Uses the same replyId parameter as getCheckupResult, which adds approval and defectIds.
     */
    public static String getCheckupDetail() {
        return SharedApiUrl.SERVICE_APP_URL + CHECKUP_DETAIL;
    }

    public static String getCheckupResult() {
        return SharedApiUrl.SERVICE_APP_URL + CHECKUP_RESULT;
    }

    /**
     * The free-text feedback is sent as the content query value, so it must be URL-encoded by the
     * caller.
     */
    public static String getHomeSuggest() {
        return SharedApiUrl.SERVICE_APP_URL + HOME_SUGGEST;
    }

    public static String getSummary() {
        return SharedApiUrl.SERVICE_APP_URL + SUMMARY;
    }
}
