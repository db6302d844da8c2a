/*
 * Holds the cookie header shared by GetRequest and PostRequest.
 */
package com.ralvilin.doctor.utils.http;

/**
 * 保存服务器返回的Cookie <br>
 *     在需要访问服务器请求时，封装到request的header中去
 */
public class HttpSession {

    public static String cookie = "";
}
