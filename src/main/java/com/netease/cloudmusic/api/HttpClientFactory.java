package com.netease.cloudmusic.api;

import com.netease.mam.org.apache.http.HttpVersion;
import com.netease.mam.org.apache.http.client.params.HttpClientParams;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;
import com.netease.mam.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.netease.mam.org.apache.http.params.BasicHttpParams;
import com.netease.mam.org.apache.http.params.HttpConnectionParams;
import com.netease.mam.org.apache.http.params.HttpParams;
import com.netease.mam.org.apache.http.params.HttpProtocolParams;

/**
 * 创建 HTTP 客户端。createHttpClient/createClient 给出带连接池、可多线程共用的新客户端；
 * createDefaultClient 给出单连接的新客户端（一次性的请求）；getHttpClient/getClient 返回进程内共用的那一个。
 */
public class HttpClientFactory {
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int SO_TIMEOUT = 30000;
    private static final int MAX_CONNECTIONS = 32;

    private static DefaultHttpClient sharedClient;

    public static HttpParams createHttpParams(int connectTimeout, int soTimeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, "android");
        HttpClientParams.setRedirecting(params, true);
        return params;
    }

    public static HttpParams createParams(int connectTimeout, int soTimeout) {
        return createHttpParams(connectTimeout, soTimeout);
    }

    public static DefaultHttpClient createHttpClient() {
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
        manager.setMaxTotal(MAX_CONNECTIONS);
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        return new DefaultHttpClient(manager, createHttpParams(CONNECT_TIMEOUT, SO_TIMEOUT));
    }

    public static DefaultHttpClient createClient() {
        return createHttpClient();
    }

    public static DefaultHttpClient createDefaultClient() {
        return new DefaultHttpClient(createHttpParams(CONNECT_TIMEOUT, SO_TIMEOUT));
    }

    public static synchronized DefaultHttpClient getHttpClient() {
        if (sharedClient == null) {
            sharedClient = createHttpClient();
        }
        return sharedClient;
    }

    public static DefaultHttpClient getClient() {
        return getHttpClient();
    }
}
