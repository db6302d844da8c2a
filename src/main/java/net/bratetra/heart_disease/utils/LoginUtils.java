/*
 * Logs a user in either with a phone number and password or with a uuid, stores what the server
 * returns in the user_info preferences, and reports the outcome to a LoginCallBack. Requests run
 * asynchronously on OkHttp threads; each reply is reduced to a code that runUIThread posts to
 * mHandler, which calls onSuccess for code 0 and onFailure with the code otherwise. The
 * constructors supply the credentials, and with loginByThis set, login and uuidLogin read the last
 * saved ones instead. HttpUtil uses uuidLogin(true) to renew an expired session.
 */
package net.bratetra.heart_disease.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.bratetra.heart_disease.model.UserInfo;

public class LoginUtils {
    private Context mContext;
    private String username;
    private String password;
    private String uuid;
    private SharedPreferences spf;
    private LoginCallBack mLoginCallBack;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread
     * constructing this object; callbacks run on that thread, and construction on a thread without
     * a Looper throws.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ErrorTip.CODE_SUCCESS) {
                mLoginCallBack.onSuccess();
            } else {
                mLoginCallBack.onFailure(msg.what);
            }
        }
    };

    public LoginUtils(Context context, LoginCallBack callBack) {
        mContext = context;
        spf = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        mLoginCallBack = callBack;
    }

    public LoginUtils(Context context, String uuid, LoginCallBack callBack) {
        this(context, callBack);
        this.uuid = uuid;
    }

    public LoginUtils(Context context, String username, String password, LoginCallBack callBack) {
        this(context, callBack);
        this.username = username;
        this.password = password;
    }

    /**
     * The message's what field carries the result code, for example 0 for success or -2 for a
     * network failure.
     */
    private void runUIThread(int code) {
        mHandler.sendEmptyMessage(code);
    }


    public void login(boolean loginByThis) {
        // Missing saved credentials fail with code -2 immediately on the caller's thread, not
        // through the Handler.
        if (loginByThis) {
            username = spf.getString("username", null);
            password = spf.getString("password", null);
            if (username == null || password == null) {
                mLoginCallBack.onFailure(ErrorTip.CODE_NETWORK_EXCEPTION);
                return;
            }
        }
        // Each call builds its own client with a 10-second connect timeout rather than using
        // HttpUtil's shared one.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        RequestBody requestBody = new FormEncodingBuilder()
                .add("telephone", username)
                .add("password", password)
                .build();
        Request request = new Request.Builder()
                .url(ApiUrl.getLogin())
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                runUIThread(ErrorTip.CODE_NETWORK_EXCEPTION);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    String responseStr = response.body().string();
                    JsonObject jsonObject = JsonUtils.toJsonObject(responseStr);
                    // A reply with a name field means success; otherwise its code field is
                    // forwarded. On success hospitalName, title, gender and telephone must be
                    // present, while headImg falls back to an empty string.
                    if (jsonObject.has("name")) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setName(jsonObject.get("name").getAsString());
                        userInfo.setHospitalName(jsonObject.get("hospitalName").getAsString());
                        userInfo.setHeadImg("");
                        if (jsonObject.has("headImg")) {//字段可能不存在,不存在不处理
                            userInfo.setHeadImg(jsonObject.get("headImg").getAsString());
                        }
                        userInfo.setTitle(jsonObject.get("title").getAsString());
                        userInfo.setGender(jsonObject.get("gender").getAsString());
                        userInfo.setTelephone(jsonObject.get("telephone").getAsString());
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("name", userInfo.getName());
                        editor.putString("hospitalName", userInfo.getHospitalName());
                        editor.putString("headImg", userInfo.getHeadImg());
                        editor.putString("title", userInfo.getTitle());
                        editor.putString("gender", userInfo.getGender());
                        editor.putString("telephone", userInfo.getTelephone());
                        // The session token comes from the x-auth-token response header; it is
                        // saved here and also copied into HttpUtil.sessionTokenValue.
                        editor.putString("x-auth-token", response.header("x-auth-token"));
                        editor.putString("username", username);
                        editor.putString("password", password);
                        // These three values are kept as JSON text; an absent field is saved as
                        // the string null by Gson.
                        editor.putString("disease_type", JsonUtils.toJsonString(jsonObject.get("diseases")));
                        editor.putString("phases", JsonUtils.toJsonString(jsonObject.get("phases")));
                        editor.putString("impressions", JsonUtils.toJsonString(jsonObject.get("impressions")));
                        // Without a role field the previously stored role is left unchanged.
                        if (jsonObject.has("role")) {
                            editor.putInt("role", jsonObject.get("role").getAsInt());
                        }
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // already hold the new values when the success message is posted.
                        editor.apply();
                        HttpUtil.sessionTokenValue = response.header("x-auth-token");
                        runUIThread(ErrorTip.CODE_SUCCESS);
                    } else {
                        runUIThread(jsonObject.get("code").getAsInt());
                    }
                } else {
                    // A non-2xx status closes the body and reports -2, the same code used for
                    // transport failures.
                    if (response != null) {
                        response.body().close();
                    }
                    runUIThread(ErrorTip.CODE_NETWORK_EXCEPTION);
                }
            }
        });

    }

    /**
     * With loginByThis false and no uuid given, the method returns without calling back at all.
     */
    public void uuidLogin(boolean loginByThis) {
        // 从本地读取uuid时不要求已传入uuid
        if (!loginByThis && (uuid == null || uuid.isEmpty())) {
            return;
        }
        if (loginByThis) {
            uuid = spf.getString("uuid", null);
            if (uuid == null) {
                mLoginCallBack.onFailure(ErrorTip.CODE_NETWORK_EXCEPTION);
                return;
            }
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        RequestBody requestBody = new FormEncodingBuilder()
                .add("uuid", uuid)
                .build();
        // The uuid is sent as the token query parameter of a GET to the shared login URL, together
        // with unionMode=true.
        String url = SharedApiUrl.getLOGIN() + "?token=" + uuid + "&unionMode=true";
        Request request = new Request.Builder().url(url).get().build();
        Log.d("LoginUtils", "uuidLogin:" + SharedApiUrl.getLOGIN());
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                runUIThread(ErrorTip.CODE_NETWORK_EXCEPTION);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    String responseStr = response.body().string();
                    JsonObject jsonObject = JsonUtils.toJsonObject(responseStr);
                    Log.d("LoginUtils", "uuidLogin:" + jsonObject);
                    // Every server code is forwarded; only code 0 stores the uuid and the new
                    // token, so a later uuidLogin(true) can reuse that uuid.
                    int code = jsonObject.get("code").getAsInt();
                    if (code == ErrorTip.CODE_SUCCESS) {
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("uuid", uuid);
                        editor.putString("x-auth-token", response.header("x-auth-token"));
                        editor.apply();
                        HttpUtil.sessionTokenValue = response.header("x-auth-token");
                    }
                    runUIThread(code);
                } else {
                    if (response != null) {
                        response.body().close();
                    }
                    runUIThread(ErrorTip.CODE_NETWORK_EXCEPTION);
                }
            }
        });
    }

    /**
     * onFailure receives either a server code or -2 for network errors and missing saved
     * credentials.
     */
    public interface LoginCallBack {
        public void onSuccess();

        public void onFailure(int code);
    }
}
