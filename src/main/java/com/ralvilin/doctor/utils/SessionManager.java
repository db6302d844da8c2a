/*
 * Holds the process-wide login session as static fields and mirrors part of it in the "user_info"
 * SharedPreferences. saveLoginInfo marks the user logged in and writes the identity fields to both
 * places. It adds token and organization data only when the check status is PASS_CHECK. logout
 * clears those fields, the matching preference keys and several caches. The data manager and the
 * preferences are created on first use and then shared by every caller.
 */
package com.ralvilin.doctor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;

import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomPreloader;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.database.ModelHolder;
import com.ralvilin.doctor.task.analytics.AnalyticsManager;
import com.ralvilin.doctor.utils.cache.CacheCleaner;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Here we put all session info such as token/last token update time etc.
 */

@SuppressWarnings("unused")
public class SessionManager {

    public static String appTag = "yxj";
    public static String wxAppIdPrimary = "YOUR_WX_APP_ID_PRIMARY";
    public static String wxAppIdSecondary = "YOUR_WX_APP_ID_SECONDARY";
    public static String wxAppIdTertiary = "YOUR_WX_APP_ID_TERTIARY";

    public static boolean loggedIn = false;
    public static boolean cacheReady = false;
    public static boolean callInProgress = false;
    public static boolean pendingLogout = false;
    public static boolean networkReady = false;
    public static boolean updateChecking = false;
    /**
     * Set from the login bean only on a PASS_CHECK login; logout resets it to 0.
     */
    public static long loginTime = 0;
    public static boolean doctorVerified = false;
    public static boolean hasConsultationCircle = false;
    public static long lastUpdateTime = -1;

    /**
     * saveLoginInfo stores this value as it stands and does not set it, so it has to be assigned
     * before that call for the right username to be saved.
     */
    public static String username = "";
    public static String userId = "";
    public static String imToken = "";
    public static String deviceId = "";
    public static String organizationNo = "";
    public static String pendingInfo = "";
    public static String organizationUrl = "";

    /**
     * Null until saveLoginInfo sets it; logout resets it to null.
     */
    public static String checkStatus;

    public static int maxAvChatDoctors = 5;

    /**
     * Filled once by the static block below. isHospitalWhitelisted matches against it with exact,
     * case-sensitive equals.
     */
    private static List<String> hospitalWhitelist = new ArrayList<>();

    static {
        hospitalWhitelist.add("HuBeiShengLinChuangZhongLiu");
        hospitalWhitelist.add("HeNanShengZhongYiYuan");
    }

    public static int maxCacheSize = 100;
    public static Map<String, Integer> counterMap = new HashMap<>();
    public static HashMap<String, Integer> progressMap = new HashMap<>();
    public static HashMap<String, HttpURLConnection> activeConnections = new HashMap<>();

    /**
     * Bound to whichever Context first calls getSharedPrefs; later calls reuse it.
     */
    private static SharedPreferences sharedPrefs;
    private static ModelHolder dataManager;

    private static DoctorInfo userProfile;

    /**
     * Get shared data manager.
     * @return the data manager
     */
    public static ModelHolder getDataManager() {
        // Created on first use and shared. getInstance and getDatabase return this same object.
        if (dataManager == null) {
            dataManager = new ModelHolder();
        }
        return dataManager;
    }

    /**
     * The data manager under the names the DAO callers use.
     */
    public static ModelHolder getInstance() {
        return getDataManager();
    }

    public static ModelHolder getDatabase() {
        return getDataManager();
    }

    /**
     * Try to get user profile info cached.
     * @param context the context
     * @return the cached profile, or null if none is cached yet
     */
    public static DoctorInfo getUserProfile(Context context) {
        try {
            if (context != null) {
                // Rebuilds the profile from the cache on every call. When the cache yields null, a
                // refresh is started and this call still returns null. new Handler() needs a
                // thread with a Looper. If fromJson throws, the previous value is kept and
                // returned; a null context returns the last value without reading the cache.
                userProfile = DoctorInfo.fromJson(DoctorInfo.readCachedInfo(context));
                if (userProfile == null) {
                    DoctorInfo.refresh(context, new Handler());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userProfile;
    }

    /**
     * Save user login information.
     * @param bean login info
     */
    public static void saveLoginInfo(LoginInfoBean bean) {
        loggedIn = true;
        // Joining with "" turns the value into text, and a null becomes "null" instead of failing.
        // The same goes for imToken, organizationNo and organizationUrl below.
        userId = "" + bean.userId;
        hasConsultationCircle = bean.hasConsultationCircle;


        // The puts shared by both branches are only committed by the apply in whichever branch
        // runs below.
        SharedPreferences.Editor editor = SessionManager.getSharedPrefs(App.getInstance()).edit();
        editor.putString("username", username)
                .putString("record_username", username)
                .putString("userId", userId)
                .putBoolean("isCircle", hasConsultationCircle)
                .putBoolean("LOGIN_STATUS", true)
                .putString("date", Utils2.getCurrentDateTime());
        if ("PASS_CHECK".equals(bean.checkStatus)) {

            loginTime = bean.time;
            imToken = "" + bean.imToken;
            // On a PASS_CHECK login, bean.doctorInfo must not be null.
            organizationNo = "" + bean.doctorInfo.doctorOrganizationNo;
            checkStatus = "PASS_CHECK";
            organizationUrl = "" + bean.doctorInfo.organizationUrl;

            long currentTimeMillis = System.currentTimeMillis();
            editor.putLong("begin_time", currentTimeMillis)
                    .putLong("end_time", currentTimeMillis)
                    .putString("token", imToken)
                    .putString("checkStatus", "PASS_CHECK")
                    .putString("organization_num", organizationNo)
                    .putString("organization_jump_url", organizationUrl)
                    .apply();

        } else {
            // Any other status, null included, is saved as it is and leaves the token and
            // organization fields untouched.
            checkStatus = bean.checkStatus;
            editor.putString("checkStatus", checkStatus).apply();
        }
    }

    /**
     * Whether current hospital is whitelisted.
     * @param hospitalName name for hospital
     * @return yes or no
     */
    public static boolean isHospitalWhitelisted(String hospitalName) {
        return hospitalWhitelist.contains(hospitalName);
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        }
        return sharedPrefs;
    }

    public static String getAppTag() {
        return appTag;
    }

    public static boolean isTestAccount(String username) {
        // The test account depends on which server address the build points at.
        if ("https://api.beta.example/app/".equals("https://api.example/app/")) {
            return  "3422_32".equals(username);
        } else if ("https://api.example/app/".equals("https://api.example/app/")) {
            return "6048_1111".equals(username);
        }
        return "8606_0".equals(username);
    }

    public static String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ml_home/cache_file/";
    }

    public static void setAppTag(String appTag) {
        // Does not change the BroadcastActions values already built from the old tag.
        SessionManager.appTag = appTag;
    }
    public static void logout() {

        RelationDataManager.getInstance().clear();

        CacheCleaner.clean();

        // The old id is kept because its update_time key is prefixed with it, and that key is
        // removed after userId has been cleared.
        String loggedOutUserId = userId;
        userId = "";
        username = "";
        organizationNo = "";
        pendingInfo = "";
        organizationUrl = "";
        loggedIn = false;
        pendingLogout = false;
        loginTime = 0;
        imToken = "";
        checkStatus = null;
        userProfile = null;

        DicomPreloader.getInstance(App.getInstance()).stopPreload();

        // LOGIN_STATUS and the two cache flags are reset to false and IS_ADVICE_WORDS_TIPS is set
        // to true, rather than removed.
        getSharedPrefs(App.getInstance()).edit()
                .remove("username")
                .remove("password")
                .remove("date")
                .remove("userId")
                .remove("date")
                .remove("doctor_info")
                .remove("token")
                .remove("checkStatus")
                .remove("isCircle")
                .remove(loggedOutUserId + "update_time")
                .remove("organization_num")
                .remove("organization_image")
                .remove("organization_jump_url")
                .remove("ANNOUNCEMENT_DATA")
                .putBoolean("LOGIN_STATUS", false)
                .putBoolean("IS_CACHE", false)
                .putBoolean("IS_DEAL_WITH_CACHE", false)
                .putBoolean("IS_ADVICE_WORDS_TIPS", true)
                .apply();

        AnalyticsManager.getInstance().logout();

    }
}
