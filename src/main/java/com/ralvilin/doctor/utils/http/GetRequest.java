/*
 * Sends a GET request with the parameters URL-encoded into the query string and returns the
 * response body, or null when an HttpException is caught. Before sending, it attaches the cookie
 * held in HttpSession, loading it from the stored token when that is empty, plus an X-App header
 * with version, app tag and language. After the call it joins all cookies from the client state
 * back into HttpSession and storage, so later GET and POST requests send them.
 */
package com.ralvilin.doctor.utils.http;

import android.content.Context;

import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get请求方式处理的类
 */
public class GetRequest {

    private static Logger logger = LoggerFactory.getLogger(GetRequest.class);

    /**
     * 以get方式请求url
     *
     * @param context 应用程序的上下文
     * @param url     url地址
     * @param params  参数列表
     * @return 响应内容
     * @throws IOException
     */
    public static String executeGet(Context context, String url,
                                    Map<String, String> params) throws IOException {

        //实例化HttpClient
        HttpClient httpClient = HttpClientFactory.getHttpClient();
        //传递参数，生成get请求的url
        url = buildGetUrl(url, params);
        logger.debug("Get is url: {}.", url);
        //生成GetMethod对象并设置参数
        GetMethod getMethod = new GetMethod(url);
        getMethod.getParams().setParameter("http.protocol.content-charset", "utf-8");
        String result = null;
        try {

            // The stored token is read only while the shared cookie is empty, so a value set by an
            // earlier request in this process is used as it is.
            if (HttpSession.cookie.length() == 0) {
                HttpSession.cookie = Utils2.getToken(context);
            }
            logger.debug("Set request header Cookie.");
            getMethod.setRequestHeader("Cookie", HttpSession.cookie);
            int versionCode = Utils2.getVersionCode(context);
            // For version 12 the header reads "ver=12,type=" followed by the app tag, then
            // ",lang=" and the current language.
            getMethod.setRequestHeader("X-App", "ver=" + String.valueOf(versionCode) +
                    ",type=" + SessionManager.getAppTag() + ",lang=" + LanguageManager.getInstance().getLanguage(context));

            //执行get请求得到返回对象
            httpClient.executeMethod(getMethod);
            //获取返回Cookie
            Cookie[] cookies = httpClient.getState().getCookies();
            // Each cookie in the client state is appended with a trailing ';'. Two cookies whose
            // toString gives a=1 and b=2 yield "a=1;b=2;". With no cookies the string stays empty
            // and the earlier cookie is kept.
            String cookie_header = "";
            for (Cookie cookie : cookies) {
                cookie_header += cookie.toString() + ";";
            }
            if (cookie_header != null && !"null".equals(cookie_header) && cookie_header.length() > 0) {
                HttpSession.cookie = cookie_header;
                //把Cookie放进本地缓存中
                Utils2.saveToken(context, HttpSession.cookie);
            }
            logger.debug(getMethod.getStatusLine() + "");
            result = getMethod.getResponseBodyAsString();
        } catch (HttpException e) {
            //发生致命的异常，可能是协议不对或者返回的内容有问题
            e.printStackTrace();
        } finally {
            //释放连接
            getMethod.releaseConnection();
            // Closes connections that have been idle for any length of time, so none stay open
            // between requests.
            httpClient.getHttpConnectionManager().closeIdleConnections(0);
        }

        // Null when an HttpException was caught. Other IOExceptions, timeouts included, reach the
        // caller.
        return result;
    }

    /**
     * 构建get请求的url
     *
     * @param url    url
     * @param params 参数列表
     */
    private static String buildGetUrl(String url, Map<String, String> params) {
        try {
            // The '?' is appended even for an empty map. Keys follow the map's iteration order;
            // for example {q:"a b", p:null} gives url?q=a+b&p=.
            url = url + "?";
            int pos = 0;
            for (String key : params.keySet()) {
                // A null value is sent empty ("key="), as PostRequest's form body is.
                String value = params.get(key) == null ? "" : params.get(key);
                if (pos > 0) {
                    url = url + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                } else {
                    url = url + key + "=" + URLEncoder.encode(value, "UTF-8");
                }
                pos++;
            }

            System.out.println("SimpleGetClient's url: " + url);
        } catch (Exception e) {
            // A null map makes keySet throw here. The exception is logged and the url, with only
            // '?' added, is still returned.
            logger.error("Exception", e);
        }

        return url;
    }

}
