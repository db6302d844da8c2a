package com.ralvilin.doctor.utils.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Holds the one commons-httpclient client shared by GetRequest, PostRequest and the upload tasks,
 * so the cookies the server sets stay in one client state.
 */
public class HttpClientFactory {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;

    private static HttpClient httpClient;

    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
            HttpConnectionManagerParams params = manager.getParams();
            params.setConnectionTimeout(CONNECT_TIMEOUT);
            params.setSoTimeout(SOCKET_TIMEOUT);
            params.setDefaultMaxConnectionsPerHost(10);
            params.setMaxTotalConnections(20);
            httpClient = new HttpClient(manager);
        }
        return httpClient;
    }
}
