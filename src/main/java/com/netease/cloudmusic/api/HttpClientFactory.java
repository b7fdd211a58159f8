/*
 * Builds Apache HTTP clients that share one parameter set: HTTP/1.1, UTF-8 content, a fixed user
 * agent, redirects followed, a 15 s connect timeout and a 30 s read timeout. createHttpClient
 * backs a client with a pool of up to 32 connections. getHttpClient makes one such client lazily
 * and returns that same instance to every later caller. createParams, createClient and getClient
 * only forward to their counterparts.
 */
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
 * Makes HTTP clients. createHttpClient/createClient give a new client with a connection pool, to be shared by threads;
 * createDefaultClient gives a new single-connection client (for a one-off request); getHttpClient/getClient give the one the process shares.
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
        // The socket buffer is 8192 bytes.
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
        // The per-route limit equals the total, so requests to a single host may use the whole
        // pool of 32.
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        return new DefaultHttpClient(manager, createHttpParams(CONNECT_TIMEOUT, SO_TIMEOUT));
    }

    public static DefaultHttpClient createClient() {
        return createHttpClient();
    }

    public static DefaultHttpClient createDefaultClient() {
        // Without a connection manager, DefaultHttpClient uses its single-connection default, so
        // this client serves one request at a time.
        return new DefaultHttpClient(createHttpParams(CONNECT_TIMEOUT, SO_TIMEOUT));
    }

    /**
     * synchronized so that two threads making the first call don't each build a client.
     */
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
