/*
 * Sends authenticated GET, form POST and multipart POST requests and hands the parsed JSON reply
 * to an HttpCallBack on the main thread. Each get or post stores its request and callback in
 * instance fields, then send0 copies them, checks connectivity and runs the call on an AsyncTask.
 * When a reply carries the session-expiry code, reLogin logs in again through LoginUtils.uuidLogin
 * and resends the same request with the new token, and the relogin flag allows only one retry in a
 * row. A blocking download and connectivity checks are also offered.
 */
package net.bratetra.heart_disease.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.bratetra.heart_disease.app.App;

public class HttpUtil {

    private static OkHttpClient mOkHttpClient;
    private static HttpUtil httpUtil;
    /**
     * Used for the token lookup, connectivity check, toasts and re-login; with getInstance it is
     * the Context passed on the first call.
     */
    private Context mContext;
    private HttpCallBack mHttpCallBack;
    private JsonObject mJsonObject;
    private Request mRequest;

    /**
     * True while a re-login retry is in flight; a second session-expiry reply while it is set ends
     * in onFailure instead of another login.
     */
    private boolean relogin;
    public static String sessionTokenValue = "";

    public HttpUtil(Context context) {
        mContext = context;
    }

    static {
        mOkHttpClient = new OkHttpClient();
        mOkHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
    }

    /**
     * 检查网络情况
     */
    public static boolean checkNetwork() {
        // Counts the device as online only when the mobile or Wi-Fi network is connected or
        // connecting; other network types are not checked.
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((gprs != null && gprs.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting())) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((gprs != null && gprs.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Lazily creates one shared instance; the Context from the first call is kept and later
     * arguments are ignored.
     */
    public static HttpUtil getInstance(Context context) {
        if (httpUtil == null) {
            httpUtil = new HttpUtil(context);
        }
        return httpUtil;

    }

    /**
     * 获取文件MimeType
     */
    private String getMimeType(String filename) {

        // The lookup goes by file extension, so a .jpg name gives image/jpeg; unknown extensions
        // yield null and fall back to application/octet-stream.
        FileNameMap filenameMap = URLConnection.getFileNameMap();


        String contentType = filenameMap.getContentTypeFor(filename);

        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        return contentType;
    }

    private void reLogin() {
        // Snapshots the pending request and callback, since another get or post may overwrite the
        // fields before the login reply arrives.
        final Request request = mRequest;
        final HttpCallBack callBack = mHttpCallBack;
        // uuidLogin(true) reads the uuid saved in preferences; if none is saved it calls onFailure
        // at once.
        new LoginUtils(mContext, new LoginUtils.LoginCallBack() {
            @Override
            public void onSuccess() {
                mHttpCallBack = callBack;
                // Restores the callback and rebuilds the request with the freshly stored token;
                // header replaces the earlier x-auth-token value, and the retry runs through send0
                // again.
                mRequest = request.newBuilder().header("x-auth-token", Utils.getLoginToken(mContext)).build();
                send0();
            }

            @Override
            public void onFailure(int code) {
                relogin = false;
                callBack.onFailure();
            }
        }).uuidLogin(true);

    }

    private void send0() {
        // Locals pin this call's request and callback for the background task, so later writes to
        // the fields do not affect it.
        final HttpCallBack callBack = mHttpCallBack;
        final Request request = mRequest;
        // Without connectivity the request is never sent: a toast is shown and onFailure runs
        // synchronously on the caller's thread.
        if (!checkNetwork(mContext)) {
            Toast.makeText(mContext, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            callBack.onFailure();
        } else {
            new AsyncTask<Void, Void, JsonObject>() {

                @Override
                protected JsonObject doInBackground(Void... params) {
                    try {
                        Response response = mOkHttpClient.newCall(request).execute();
                        // A non-2xx status closes the body and yields null; a transport error or a
                        // body that is not a JSON object is logged and also yields null.
                        if (response != null && response.isSuccessful()) {
                            String responseStr = response.body().string();
                            return JsonUtils.toJsonObject(responseStr);
                        }
                        if (response != null) {
                            response.body().close();
                        }
                    } catch (Exception e) {
                        Log.e("HttpUtil", "doInBackground", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(JsonObject jsonObject) {
                    // Null stands for every failure of the background step and is reported through
                    // onFailure.
                    if (jsonObject == null) {
                        callBack.onFailure();

                    } else {
                        // The reply must hold an integer code field; only code 101 is handled
                        // here, and every other code goes to success for the caller to inspect.
                        int code = jsonObject.get("code").getAsInt();
                        if (code == ErrorTip.CODE_SESSION_EXPIRY) {
                            // On a first expiry the caller is told at once through
                            // onFailureSession, and the retried request later reports to the same
                            // callback; a second expiry in a row clears the flag and fails.
                            if (!relogin) {
                                relogin = true;
                                mRequest = request;
                                mHttpCallBack = callBack;
                                reLogin();
                                callBack.onFailureSession();
                                return;
                            } else {
                                relogin = false;
                                callBack.onFailure();
                                return;
                            }
                        }
                        // Any non-expiry reply ends the retry chain, so a later expiry may
                        // re-login again.
                        relogin = false;
                        try {
                            // If success throws, the exception is logged and the caller gets
                            // onFailure, which by default calls success again with code -2.
                            callBack.success(jsonObject);
                            return;
                        } catch (Exception e) {
                            Log.e("HttpUtil", "onPostExecute", e);
                        }
                        callBack.onFailure();
                    }
                }
            }.execute();
        }
    }

    /**
     * 下载文件
     */
    public boolean download(String url, String filePath) {
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            // Blocks the calling thread while connecting and copying; the stream is opened before
            // the existence check, so a failed connection returns false even when the file is
            // already there.
            connection = (HttpURLConnection) new URL(url).openConnection();

            File targetFile = new File(filePath);

            in = connection.getInputStream();
            if (targetFile.exists()) {
                return true;
            }

            // filePath must contain a slash; without one substring(0, -1) throws, and the catch
            // turns that into false.
            String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
            File dir = new File(dirPath);
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            out = new FileOutputStream(targetFile);
            // Copies in 4 KB chunks until read returns -1 at end of stream; an exception midway
            // returns false and may leave a partial file.
            byte[] bytes = new byte[4 * 1024];
            int len;
            while ((len = in.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
            out.flush();

            return true;

        } catch (Exception e) {
            Log.e("HttpUtil", "download", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("HttpUtil", "download", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("HttpUtil", "download", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    public void get(String url, HttpCallBack httpCallBack) {
        mHttpCallBack = httpCallBack;
        mRequest = new Request.Builder()
                .url(url)
                .header("x-auth-token", Utils.getLoginToken(mContext))
                .build();
        send0();
    }

    /**
     * Each param becomes a text form part; the file goes in a part named file with a MIME type
     * from its extension, and is left out when null or absent from disk.
     */
    public RequestBody getRequestBody(Map<String, String> params, File file) {

        MultipartBuilder requestBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);


        //requestBody
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        //file
        if (file != null && file.exists()) {
            requestBuilder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(getMimeType(file.getAbsolutePath())), file));
        }

        return requestBuilder.build();
    }


    /**
     * 上传文件
     */

    public void post(String url, Map<String, String> params, File file, HttpCallBack httpCallBack) {
        mHttpCallBack = httpCallBack;
        mRequest = new Request.Builder()
                .url(url)
                .header("x-auth-token", Utils.getLoginToken(mContext))
                .post(getRequestBody(params, file))
                .build();
        send0();
    }

    /**
     * Sends the prepared requestBody as is; params and file are not read here.
     */
    public void post(String url,
                     Map<String, String> params,
                     File file,
                     HttpCallBack httpCallBack, RequestBody requestBody) {
        mHttpCallBack = httpCallBack;
        mRequest = new Request.Builder()
                .url(url)
                .header("x-auth-token", Utils.getLoginToken(mContext))
                .post(requestBody)
                .build();
        send0();
    }


    /**
     * 创建post请求
     */
    public void post(final String url, Map<String, String> params, HttpCallBack httpCallBack) {
        mHttpCallBack = httpCallBack;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formEncodingBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        mRequest = new Request.Builder()
                .url(url)
                .header("x-auth-token", Utils.getLoginToken(mContext))
                .post(formEncodingBuilder.build())
                .build();
        send0();

    }


    /**
     * Callers implement success and read the code field themselves; the default failure hooks pass
     * success an object whose only property is code -2 for failures or 101 for session expiry, and
     * log anything it throws.
     */
    public static abstract class HttpCallBack {
        public abstract void success(JsonObject jsonObject) throws Exception;

        public void onFailure() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("code", ErrorTip.CODE_NETWORK_EXCEPTION);
            try {
                success(jsonObject);
            } catch (Exception e) {
                Log.e("HttpCallBack", "onFailure", e);
            }
        }

        public void onFailureSession() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("code", ErrorTip.CODE_SESSION_EXPIRY);
            try {
                success(jsonObject);
            } catch (Exception e) {
                Log.e("HttpCallBack", "onFailure", e);
            }
        }
    }
}
