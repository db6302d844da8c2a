/*
 * Sends a form-encoded POST and returns the response body, or null when an HttpException is
 * caught. It follows the same cookie routine as the GET path. The HttpSession cookie, loaded from
 * storage when empty, is sent with an X-App header of version, app tag and language. Afterwards
 * every cookie in the client state is written back to HttpSession and storage.
 */
package com.ralvilin.doctor.utils.http;

import android.content.Context;

import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post请求方式处理的类
 */
public class PostRequest {

    private static Logger logger = LoggerFactory.getLogger(PostRequest.class);

    /**
     * Android发送post请求
     *
     * @param url      url地址
     * @param context  应用程序的上下文
     * @param mapParam 请求的参数MAP
     * @return 请求返回的内容
     * @throws IOException   IO异常
     */
    public static String executePost(Context context, String url, Map<String, String> mapParam)
            throws IOException {

        String result = null;
        //实例化HttpClient
        HttpClient httpClient = HttpClientFactory.getHttpClient();

        logger.debug("Post is url: {}.", url);

        //实例化Post方式请求
        PostMethod postMethod = new PostMethod(url);
        //设置post请求Header编码
        postMethod.getParams().setParameter("http.protocol.content-charset", "utf-8");
        //构造请求的消息实体
        NameValuePair[] params = buildPostParams(mapParam);

        postMethod.setRequestBody(params);

        try {
            // Storage is read only while the shared cookie is empty.
            if (HttpSession.cookie.length() == 0) {
                HttpSession.cookie = Utils2.getToken(context);
            }
            logger.debug("Set request header Cookie.");
            postMethod.setRequestHeader("Cookie", HttpSession.cookie);

            int versionCode= Utils2.getVersionCode(context);
            String requestHead = "ver="+String.valueOf(versionCode)+",type="+SessionManager.getAppTag()+",lang="+ LanguageManager.getInstance().getLanguage(context);
            postMethod.setRequestHeader("X-App",requestHead);

            //执行post请求得到返回对象
            httpClient.executeMethod(postMethod);
            //获取返回Cookie
            Cookie[] cookies = httpClient.getState().getCookies();
            // Two cookies whose toString gives a=1 and b=2 yield "a=1;b=2;". With none, the string
            // stays empty and the stored cookie is left as it was.
            String cookie_header = "";
            for (Cookie cookie : cookies) {
                cookie_header += cookie.toString() + ";";
            }
            logger.debug("Cookies read from response.");
            if (cookie_header != null && !"null".equals(cookie_header) && cookie_header.length() > 0) {
                HttpSession.cookie = cookie_header;
                //把Cookie放进本地缓存中
                Utils2.saveToken(context, HttpSession.cookie);
            }

            //获取请求返回的状态
            System.out.println("服务器返回的状态: " + postMethod.getStatusLine());

            //获取请求返回的内容
            result = postMethod.getResponseBodyAsString();
        } catch (HttpException e) {
            //发生致命的异常，可能是协议不对或者返回的内容有问题
            e.printStackTrace();
        } finally {
            //释放连接
            postMethod.releaseConnection();
            // Closes every idle connection after each call, whether it succeeded or failed.
            httpClient.getHttpConnectionManager().closeIdleConnections(0);
        }
        // Null when an HttpException was caught. Other IOExceptions, such as timeouts, propagate
        // to HttpRequester.
        return result;
    }

    /**
     * 构建Post请求的消息实体
     *
     * @param mapParam 参数列表
     * @return 消息实体
     */
    private static NameValuePair[] buildPostParams(Map<String, String> mapParam) {
        // mapParam must not be null: its size is read here, and the exception leaves executePost
        // before any request is sent. The array holds one pair per entry in keySet order, with
        // values passed on unchanged.
        NameValuePair[] params = new NameValuePair[mapParam.size()];
        int pos = 0;
        for (String key : mapParam.keySet()) {
            params[pos] = new NameValuePair(key, mapParam.get(key));
            pos++;
        }
        return params;
    }

}
