/*
 * Posts local files as one multipart request to a general upload endpoint on a background thread
 * and reports to handlers. upload builds the URL from the query parameters, adds cookie and
 * version headers, and streams the parts through ProgressRequestEntity, whose byte counts become
 * percentages for progressHandler. handleResult parses the reply's code field. A success passes on
 * the url from data and the whole raw reply. Every failure path, including transport errors and
 * cancellation, sends what 0 to errorHandler, except code 4001, which is passed through.
 */
package com.ralvilin.doctor.task.upload;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpClientFactory;
import com.ralvilin.doctor.utils.http.HttpSession;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads files as a multipart POST and reports progress and result through handlers.
 */
public class MultipartUploadTask extends AsyncTask<String, Integer, String> {

    private static Logger logger = LoggerFactory.getLogger(MultipartUploadTask.class);

    private boolean cancelled = false;

    /**
     * Set from the entity before sending; the progress callback divides by it.
     */
    private long totalSize;

    private String uploadUrl = null;

    private Handler progressHandler;
    private Handler successHandler;
    private Handler errorHandler;

    /**
     * One part named "file" for each path, in list order.
     */
    private List<String> filePaths;

    /**
     * Query parameters. The constructor argument replaces this map, so a null map leads the upload
     * into its error path.
     */
    private Map<String, String> extraParams;

    public MultipartUploadTask(List<String> filePaths) {
        this.filePaths = filePaths;
        this.extraParams = new HashMap<String, String>();
    }

    public MultipartUploadTask(List<String> filePaths, Handler progressHandler, Handler successHandler, Handler errorHandler, Map<String, String> extraParams) {
        this(filePaths);
        this.progressHandler = progressHandler;
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
        this.extraParams = extraParams;
    }

    /**
     * Builds url?k1=v1&k2=v2, UTF-8 URL-encoding only the values, in the map's key order; {name:
     * "x/y"} gives url?name=x%2Fy. An empty map returns the url unchanged.
     */
    private static String buildUrl(String url, Map<String, String> parameter) throws UnsupportedEncodingException {

        String uploadUrl = url;
        if (parameter.size() > 0) {
            uploadUrl += "?";
            int i = 0;
            for (String key : parameter.keySet()) {
                if (i > 0)
                    uploadUrl += "&" + key + "=" + URLEncoder.encode(parameter.get(key), "utf-8");
                else
                    uploadUrl += key + "=" + URLEncoder.encode(parameter.get(key), "utf-8");
                i++;
            }
        }
        System.out.println("HttpMultipartPost's url: " + uploadUrl);
        return uploadUrl;
    }

    protected String upload(String... params) {
        logger.debug("Start upload.");
        HttpClient client = HttpClientFactory.getHttpClient();
        String uploadUrl;
        // Only null falls back to the default; an empty custom string is used as given.
        if (this.uploadUrl != null) {
            uploadUrl = this.uploadUrl;
        } else {
            uploadUrl = "https://api.example/app/upload";
        }
        String responseMsg = null;
        try {
            uploadUrl = buildUrl(uploadUrl, extraParams);
            PostMethod postMethod = new PostMethod(uploadUrl);
            postMethod.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");
            logger.debug("Set request header.");
            postMethod.setRequestHeader("Cookie", HttpSession.cookie);
            postMethod.setRequestHeader("X-App-Version", String.valueOf(Utils2.getVersionCode(App.getInstance())));
            Part[] parts = new Part[filePaths.size()];
            for (int i = 0; i < filePaths.size(); i++) {
                File file = new File(filePaths.get(i));
                FilePart part = new FilePart("file", file);
                parts[i] = part;
            }
            ProgressRequestEntity.ProgressListener progressListener = new ProgressRequestEntity.ProgressListener() {
                @Override
                public void onProgress(long progress) {
                    // Sending 512 of 2048 bytes gives 25; the float division keeps the fraction
                    // until the int cast truncates it.
                    int percentage = (int) ((progress / (float) totalSize) * 100);
                    publishProgress(percentage);
                }
            };
            ProgressRequestEntity requestEntity = new ProgressRequestEntity(parts, postMethod.getParams(), progressListener);
            totalSize = requestEntity.getContentLength();
            logger.debug("totalSize: {}.", totalSize);
            postMethod.setRequestEntity(requestEntity);
            client.executeMethod(postMethod);
            System.out.println("服务器返回的状态: " + postMethod.getStatusLine());
            responseMsg = postMethod.getResponseBodyAsString();
        } catch (Exception e) {
            logger.error("Upload error.", e);
            if (errorHandler != null) {
                errorHandler.sendEmptyMessage(0);
            }
        }
        return responseMsg;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    protected void updateProgress(Integer... values) {
        // The first value is forwarded as a string under "progress", and only when a
        // progressHandler was supplied.
        int percent = values[0];
        if (progressHandler != null) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("progress", percent + "");
            msg.setData(data);
            progressHandler.sendMessage(msg);
        }
    }

    protected void handleResult(String result) {
        logger.debug("End upload.");
        if (result != null) {
            try {
                logger.debug("End upload json data is {}.", result);
                JSONObject json = new JSONObject(result);
                int status = json.getInt("code");
                logger.debug("End upload result code is {}.", status);
                if (status == 0) {
                    Bundle data = new Bundle();
                    Message msg = new Message();
                    if (successHandler != null) {
                        // url is added only when data is present and not JSON null; getJSONObject
                        // throws if data is not an object, and that case ends in the catch below.
                        if (!json.isNull("data"))
                            data.putString("url", json.getJSONObject("data").optString("url"));
                        // The full reply is passed along so the receiver can read fields that are
                        // not copied here.
                        data.putString("data", result);
                        msg.setData(data);
                        successHandler.sendMessage(msg);
                    } else {
                        errorHandler.sendEmptyMessage(0);
                    }
                } else if (status == 4001) {
                    errorHandler.sendEmptyMessage(4001);
                } else {
                    errorHandler.sendEmptyMessage(0);
                }
            } catch (JSONException e) {
                logger.error("End upload error.", e);
                errorHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return upload(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute after a cancel, so this what 0 is the only signal.
        logger.debug("Upload Cancelled.");
        if (errorHandler != null) {
            errorHandler.sendEmptyMessage(0);
        }
    }

}
