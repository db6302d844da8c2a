/*
 * Holds a doctor's profile and the static helpers that fetch, cache and parse it. refresh goes
 * through refreshProfile, which checks SessionManager.checkStatus and the refreshing flag, and
 * requestProfile then runs the HTTP call on a new thread. On code 0 the raw response JSON is saved
 * in the "user_info" preferences under "doctor_info", and the caller's Handler is told 0, -1 or
 * 1002. fromJson turns that cached JSON into an instance through chained setters that return this.
 * The setters for the organization number and URL also write into SessionManager and shared
 * preferences, so parsing has side effects beyond building the object.
 */
package com.ralvilin.doctor.activity.me.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.task.analytics.AnalyticsManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInfo {

    /**
     * Stops overlapping profile requests. It is set before a request starts and cleared in
     * requestProfile once the request has returned, whatever its outcome.
     */
    public static boolean refreshing = false;

    private String doctorId;
    private String doctorName;
    private String phone;
    private String title;
    private String gender;
    private String hospitalId;
    private String hospitalName;
    /**
     * Department id to name, filled in fromJson; it is a HashMap, so the order of its values is
     * unspecified.
     */
    private Map<String, String> departments;
    private String shortUrl;
    private String avatarUrl;
    private String info;
    /**
     * optInt leaves this 0 when the server omits status, and optBoolean leaves hasPassword false.
     */
    private int status;
    private boolean hasPassword;

    public static DoctorInfo fromJson(String json) throws JSONException {
        // Stays null when the JSON is null or empty or when checkStatus equals "NOT_CHECK"; for
        // example, readCachedInfo returns "" before any save, and that gives null here.
        DoctorInfo profile = null;

        if (json != null && json.length() != 0
                && !TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK")) {
            // Expects the saved response shape
            // {"data":{"doctor":{...,"depts":[{"id","name"}]},...}}; a missing data, doctor or
            // depts, or a department without id or name, throws JSONException, while the optString
            // fields default to "".
            JSONObject data = new JSONObject(json)
                    .getJSONObject("data");
            JSONObject doctor = data.getJSONObject("doctor");
            String imToken = data.optString("imToken");
            String doctorOrganizationNo = data.optString("doctorOrganizationNo");
            String organizationUrl = data.optString("organizationUrl");
            JSONArray departmentArray = doctor.getJSONArray("depts");
            Map<String, String> departments = new HashMap<>();
            for (int i = 0; i < departmentArray.length(); i++) {
                JSONObject department = departmentArray.getJSONObject(i);
                // A repeated department id keeps only the last name read.
                departments.put(department.getString("id"), department.getString("name"));
            }
            // setOrganizationNo and setOrganizationUrl in this chain write to preferences, so
            // every successful parse also updates those stored values.
            profile = new DoctorInfo()
                    .setDoctorId(doctor.optString("id")).setDoctorName(doctor.optString("name"))
                    .setAvatarUrl(doctor.optString("icon")).setInfo(doctor.optString("info"))
                    .setGender(doctor.optString("gender")).setStatus(doctor.optInt("status"))
                    .setPhone(doctor.optString("phone")).setTitle(doctor.optString("title"))
                    .setHospitalId(doctor.optString("hospitalId")).setHospitalName(doctor.optString("hospitalName"))
                    .setShortUrl(doctor.optString("shortUrl")).setHasPassword(doctor.optBoolean("hasPassword")).setImToken(imToken)
                    .setOrganizationNo(doctorOrganizationNo).setOrganizationUrl(organizationUrl).setDepartments(departments);
            // 设置当前登录用户
            AnalyticsManager.getInstance().loginUser(profile);
        }
        return profile;
    }

    /**
     * Returns "" when no profile has been saved yet.
     */
    public static String readCachedInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return preferences.getString("doctor_info", "");
    }

    public static void refresh(Context context, Handler handler) {
        // Always requests without a new token.
        DoctorInfo.refreshProfile(context, false, handler);
    }

    public static void saveDoctorInfo(Context context, String json) {
        SharedPreferences preferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // apply writes in the background, so a read straight after this call still goes through
        // the same SharedPreferences instance.
        editor.putString("doctor_info", json);
        editor.apply();
        // 云信账号为空时，延迟5秒后登录
        if (TextUtils.isEmpty(YunXinManager.getAccount())) {
            // The 5-second sleep runs on its own thread so the caller, already a worker thread
            // when coming from requestProfile, is not held; nothing cancels it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(5 * 1000);
                    LoginTaskManager.getInstance().loginWithoutFeedback();
                }
            }).start();
        }
    }

    public static void refreshProfile(final Context context, final boolean needNewToken, final Handler handler) {
        // When checkStatus equals "NOT_CHECK", no request is made and the handler gets no message
        // at all.
        if (!TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK")) {
            if (!refreshing) {
                refreshing = true;
                requestProfile(context, needNewToken, handler);
            } else {
                // A request already in flight makes this caller get 0 at once, before any new data
                // is saved; SelfInfoActivity's reloadHandler copes with this by checking the cache
                // itself.
                handler.sendEmptyMessage(0);
            }
        }
    }

    private static void requestProfile(final Context context, final boolean needNewToken, final Handler handler) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                // The boolean becomes the text "true" or "false".
                params.put("needNewToken", needNewToken + "");
                JSONObject jsonObject = HttpRequester.requestJson(context, "get",
                        "https://api.example/app/user/profile", params, handler);
                // Cleared as soon as the call returns, so a parse failure below cannot leave
                // refreshing stuck at true.
                refreshing = false;
                // A null result sends no message from this method.
                if (jsonObject == null) return;
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        refreshing = false;
                        // The whole response, code wrapper included, is cached, and fromJson reads
                        // "data" from that same string.
                        DoctorInfo.saveDoctorInfo(context, jsonObject.toString());
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(-1);
                    }
                } catch (JSONException e) {
                    // 1002 marks a response whose "code" is missing or not an int.
                    handler.sendEmptyMessage(1002);
                }
            }
        };
        new Thread(runnable).start();
    }

    public DoctorInfo setDepartments(Map<String, String> departments) {
        this.departments = departments;
        return this;
    }

    public DoctorInfo setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
        return this;
    }

    public DoctorInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    public String getGender() {
        return gender;
    }

    public DoctorInfo setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public DoctorInfo setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public DoctorInfo setInfo(String info) {
        this.info = info;
        return this;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public DoctorInfo setDoctorId(String doctorId) {
        this.doctorId = doctorId;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public DoctorInfo setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public DoctorInfo setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DoctorInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public DoctorInfo setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public String getHospitalName() {
        // Normalizes a null name to "" and stores it, so later calls return the same empty string.
        if (hospitalName == null || hospitalName.length() == 0) {
            hospitalName = "";
        }
        return hospitalName;
    }

    public DoctorInfo setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public Map<String, String> getDepartments() {
        return departments;
    }

    public DoctorInfo setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
        return this;
    }

    /**
     * Joins the department names with commas and no trailing comma, e.g. Surgery and ENT give
     * "Surgery,ENT"; a null or empty map gives "".
     */
    public String getDepartmentNames() {
        StringBuilder departmentNames = new StringBuilder("");
        if (departments != null && !departments.isEmpty()) {
            for (String departmentName : departments.values()) {
                departmentNames.append(departmentName).append(",");
            }
        }
        if (departmentNames.length() > 0) {
            departmentNames.deleteCharAt(departmentNames.length() - 1);
        }
        return departmentNames.toString();
    }

    private String imToken;

    public DoctorInfo setImToken(String imToken) {
        this.imToken = imToken;
        return this;
    }

    private String organizationNo;

    public String getShortUrl() {
        return shortUrl;
    }

    public DoctorInfo setOrganizationNo(String organizationNo) {
        this.organizationNo = organizationNo;
        // The concatenation stores a String form of the argument; coming from fromJson it is an
        // optString result, so "" when the server omits it.
        SessionManager.organizationNo = "" + organizationNo;
        SharedPreferences preferences = SessionManager.getSharedPrefs(App.getInstance());
        preferences.edit().putString("organization_num", SessionManager.organizationNo).apply();
        return this;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    private String organizationUrl;

    public DoctorInfo setOrganizationUrl(String organizationUrl) {
        this.organizationUrl = organizationUrl;
        // Same write-through as setOrganizationNo, under the key "organization_jump_url".
        SessionManager.organizationUrl = organizationUrl + "";
        SharedPreferences preferences = SessionManager.getSharedPrefs(App.getInstance());
        preferences.edit().putString("organization_jump_url", SessionManager.organizationUrl).apply();
        return this;
    }

    public String getImToken() {
        return imToken;
    }
}
