/*
 * Sends HTTP and HTTPS POST and GET requests to an ordered list of hosts and downloads single
 * URLs, handing each outcome to a callback as an integer status plus response bytes. Public entry
 * points walk the hosts in order, and each host attempt goes direct first and then, on an
 * unreachable or timeout status, repeats through the WAP APN proxy that APNManager reports.
 * HttpClient instances are built lazily and kept in static fields and per-APN maps shared by all
 * instances, so requests share connection pools. Request failures are folded into status codes
 * rather than thrown: 0 is success, HTTP errors and transport errors fall in the 3000 range.
 */
package com.zalrelor.uac.android.common.net;

import android.os.Build;

import com.zalrelor.uac.android.common.net.APNManager.ApnInfo;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.FileLogger;
import com.zalrelor.uac.android.common.util.GzipUtils;
import com.zalrelor.uac.android.common.util.StringUtils;
import com.zalrelor.uac.android.common.util.UacLog;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpEntity;
import com.netease.mam.org.apache.http.HttpHost;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.HttpStatus;
import com.netease.mam.org.apache.http.StatusLine;
import com.netease.mam.org.apache.http.client.ClientProtocolException;
import com.netease.mam.org.apache.http.client.HttpClient;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpPost;
import com.netease.mam.org.apache.http.conn.ClientConnectionManager;
import com.netease.mam.org.apache.http.conn.params.ConnManagerParams;
import com.netease.mam.org.apache.http.conn.params.ConnPerRouteBean;
import com.netease.mam.org.apache.http.conn.params.ConnRoutePNames;
import com.netease.mam.org.apache.http.conn.scheme.PlainSocketFactory;
import com.netease.mam.org.apache.http.conn.scheme.Scheme;
import com.netease.mam.org.apache.http.conn.scheme.SchemeRegistry;
import com.netease.mam.org.apache.http.conn.ssl.SSLSocketFactory;
import com.netease.mam.org.apache.http.entity.ByteArrayEntity;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;
import com.netease.mam.org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import com.netease.mam.org.apache.http.message.BasicHeader;
import com.netease.mam.org.apache.http.params.BasicHttpParams;
import com.netease.mam.org.apache.http.params.HttpConnectionParams;
import com.netease.mam.org.apache.http.params.HttpParams;
import com.netease.mam.org.apache.http.params.HttpProtocolParams;
import com.netease.mam.org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Instances hold only the APN lookup and a log switch; every HttpClient lives in static state, so
 * creating many transporters does not create extra connection pools.
 */
public class HttpTransporter {
	private static final String CLASS_NAME = "HTTPTransporter";
	/**
	 * Milliseconds a request waits for a free pooled connection before the pool gives up.
	 */
	private static final int CONNECT_POOL_IDLE_TIMEOUT = 5000;
	/**
	 * Pool limits apply per client: at most 5 connections to one route and 20 in total for that
	 * client's pool.
	 */
	private static final int MAX_CONNECTION_NUM_PER_ROUTE = 5;
	private static final int MAX_CONNECTION_NUM = 20;
	/**
	 * Connect timeout of 10 s and socket read timeout of 20 s; expiry surfaces as
	 * SocketTimeoutException and so as status 3010 in the request methods.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SO_TIMEOUT = 20000;
	private static final int HTTP_DEFAULT_PORT = 80;
	private static final int HTTPS_DEFAULT_PORT = 443;
	private static final String HTTP_SCHEME = "http";
	private static final String HTTPS_SCHEME = "https";
	/**
	 * Built once at class load from the running Android release and sent as the User-Agent by
	 * every client.
	 */
	private static final String ANDROID_USER_AGENT = "UAC/1.0.0 (Android "
			+ Build.VERSION.RELEASE + "; Linux)";

	/**
	 * 0 is success, 1 is HttpResult's initial value and reaches the callback only when no host was
	 * tried, 2 covers any unexpected exception.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_DEFAULT_REQUEST_FAILED = 1;
	private static final int STATUS_SYSTEM_EXCEPTION = 2;
	/**
	 * 3007 and 3008 make the host loops move on to the next host; 3009 and 3010 make a single host
	 * attempt repeat through the WAP proxy.
	 */
	private static final int STATUS_EMPTY_RESPONSE = 3003;
	private static final int STATUS_HTTP_PROTOCOL_ERROR = 3004;
	private static final int STATUS_IO_ERROR = 3005;
	private static final int STATUS_DNS_ERROR = 3007;
	private static final int STATUS_CONNECTION_RESET = 3008;
	private static final int STATUS_UNREACHABLE = 3009;
	private static final int STATUS_TIMEOUT = 3010;

	/**
	 * Lazily created direct clients, one for plain requests and one for HTTPS, guarded by the
	 * synchronized static getters.
	 */
	private static HttpClient sharedClient = null;
	private static HttpClient sharedSslClient = null;
	/**
	 * Source of the WAP APN used for proxy retries and for downloads.
	 */
	private APNManager proxyProvider = null;
	/**
	 * Proxy clients keyed by APN name only, so the first ApnInfo seen for a name fixes its proxy
	 * host and port for the life of the process.
	 */
	private static Map<String, HttpClient> clientsByApn = new HashMap<String, HttpClient>();
	private static Map<String, HttpClient> sslClientsByApn = new HashMap<String, HttpClient>();
	/**
	 * Gates the four log helpers of this instance only; it has no effect on the shared clients.
	 */
	private boolean logEnabled = true;

	/**
	 * Private so that create() is the only way to obtain an instance; the APN manager is fetched
	 * with the application context.
	 */
	private HttpTransporter() {
		this.proxyProvider = APNManager.getInstance(ContextUtils.getAppContext());
	}

	public static HttpTransporter create() {
		return new HttpTransporter();
	}

	/**
	 * Synchronized on the class so concurrent first calls build exactly one client.
	 */
	private synchronized static HttpClient getDefaultClient() {
		if (sharedClient == null) {
			UacLog.info(CLASS_NAME, "create default instance of http client");
			sharedClient = createHttpClient(null);
		}
		return sharedClient;
	}

	private synchronized static HttpClient getDefaultSslClient() {
		if (sharedSslClient == null) {
			UacLog.info(CLASS_NAME, "create default instance of https client");
			sharedSslClient = createHttpsClient(null);
		}
		return sharedSslClient;
	}

	/**
	 * Returns the cached client for this APN name or builds one whose default route goes through
	 * the APN's proxy host and port, then caches it.
	 */
	private synchronized static HttpClient getProxyClient(ApnInfo apnInfo) {
		String apn = apnInfo.getApn();
		HttpClient client;
		if (clientsByApn.containsKey(apn)) {
			client = clientsByApn.get(apn);
		}
		else {
			String proxy = apnInfo.getProxy();
			int port = apnInfo.getPort();
			HttpHost httpHost = new HttpHost(proxy, port);
			UacLog.info(CLASS_NAME, "[apn:" + apn + "][proxy:" + proxy
					+ "][port:" + port + "] create proxy instance of http client");
			client = createHttpClient(httpHost);
			clientsByApn.put(apn, client);
		}
		return client;
	}

	/**
	 * Same lookup as getProxyClient but over the HTTPS cache, building clients with the TLS socket
	 * factory.
	 */
	private synchronized static HttpClient getProxySslClient(ApnInfo apnInfo) {
		String apn = apnInfo.getApn();
		HttpClient client;
		if (sslClientsByApn.containsKey(apn)) {
			client = sslClientsByApn.get(apn);
		}
		else {
			String proxy = apnInfo.getProxy();
			int port = apnInfo.getPort();
			HttpHost httpHost = new HttpHost(proxy, port);
			UacLog.info(CLASS_NAME, "[apn:" + apn + "][proxy:" + proxy
					+ "][port:" + port + "] create proxy instance of http clients");
			client = createHttpsClient(httpHost);
			sslClientsByApn.put(apn, client);
		}
		return client;
	}

	/**
	 * Builds a pooled client that registers both schemes, with https using the library's default
	 * SSL factory; a non-null httpHost becomes the default proxy for every request made by this
	 * client.
	 */
	private static HttpClient createHttpClient(HttpHost httpHost) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(HTTP_SCHEME, PlainSocketFactory
				.getSocketFactory(), HTTP_DEFAULT_PORT));
		schemeRegistry.register(new Scheme(HTTPS_SCHEME, SSLSocketFactory
				.getSocketFactory(), HTTPS_DEFAULT_PORT));

		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setUserAgent(params, ANDROID_USER_AGENT);

		ConnManagerParams.setTimeout(params, CONNECT_POOL_IDLE_TIMEOUT);
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(MAX_CONNECTION_NUM_PER_ROUTE));
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTION_NUM);

		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		HttpClient httpClient = new DefaultHttpClient(cm, params);
		if (httpHost != null) {
			httpClient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, httpHost);
		}
		return httpClient;
	}

	/**
	 * Differs from createHttpClient only in how the https scheme gets its socket factory.
	 */
	private static HttpClient createHttpsClient(HttpHost httpHost) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(HTTP_SCHEME, PlainSocketFactory
				.getSocketFactory(), HTTP_DEFAULT_PORT));

		SSLSocketFactory socketFactory = createSslSocketFactory();
		// When the TLS factory could not be built, port 443 is registered with a plain socket
		// factory so the client can still be created.
		if (socketFactory == null) {
			schemeRegistry.register(new Scheme(HTTPS_SCHEME, PlainSocketFactory
					.getSocketFactory(), HTTPS_DEFAULT_PORT));
		}
		else {
			schemeRegistry.register(new Scheme(HTTPS_SCHEME, socketFactory,
					HTTPS_DEFAULT_PORT));
		}

		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setUserAgent(params, ANDROID_USER_AGENT);

		ConnManagerParams.setTimeout(params, CONNECT_POOL_IDLE_TIMEOUT);
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(MAX_CONNECTION_NUM_PER_ROUTE));
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTION_NUM);

		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		HttpClient httpClient = new DefaultHttpClient(cm, params);
		if (httpHost != null) {
			httpClient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, httpHost);
		}
		return httpClient;
	}

	/**
	 * Creates the TLS factory; load(null, null) initializes an empty key store that is only handed
	 * to the superclass. Any failure, including Errors, is logged and yields null, which
	 * createHttpsClient handles.
	 */
	private static SSLSocketFactory createSslSocketFactory() {
		SSLSocketFactory factory = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			factory = new TlsSocketFactory(trustStore);
			// Browser-compatible matching lets a wildcard certificate cover hosts at any subdomain
			// depth; TlsSocketFactory calls this verifier explicitly after creating each layered
			// socket.
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (KeyStoreException e) {
			UacLog.error(CLASS_NAME, "create CoolYun SSLSocket Factory(KeyStoreException)" + e);
		} catch (CertificateException e) {
			UacLog.error(CLASS_NAME, "create CoolYun SSLSocket Factory(CertificateException)" + e);
		} catch (NoSuchAlgorithmException e) {
			UacLog.error(CLASS_NAME, "create CoolYun SSLSocket Factory(NoSuchAlgorithmException)" + e);
		} catch (IOException e) {
			UacLog.error(CLASS_NAME, "create CoolYun SSLSocket Factory(IOException)" + e);
		} catch (UnrecoverableKeyException e) {
			UacLog.error(CLASS_NAME, "create CoolYun SSLSocket Factory(UnrecoverableKeyException)" + e);
		} catch (KeyManagementException e) {
			UacLog.error(CLASS_NAME, "create CoolYun SSLSocket Factory(KeyManagementException)" + e);
		} catch (Exception e) {
			UacLog.error(CLASS_NAME,"create CoolYun SSLSocket Factory(Exception)" + e);
		} catch (Throwable e) {
			UacLog.error(CLASS_NAME,"create CoolYun SSLSocket Factory(Throwable)" + e);
		}
		return factory;
	}

	public void setLogEnabled(boolean enabled) {
		this.logEnabled = enabled;
	}

	/**
	 * Plain HTTP POST across hosts; the return value is always true and the real outcome arrives
	 * only through callback.
	 */
	public boolean postToHosts(String[] hosts, String url,
			Map<String, String> header, byte[] entity,
			final PostCallback callback) {
		return this.postHostsPlain(hosts, url, header, entity,
				callback);
	}

	/**
	 * HTTPS POST across hosts, each to port 443; like postToHosts it returns true and reports
	 * through callback.
	 */
	public boolean postToHostsSecure(String[] hosts, String url,
			Map<String, String> header, byte[] entity,
			final PostCallback callback) {
		return this.postHostsFallback(hosts, url, header,
				entity, callback);
	}

	/**
	 * GET across hosts over plain HTTP, reporting through the same PostCallback shape as the POST
	 * methods.
	 */
	public boolean getFromHosts(String[] hosts, String url,
			Map<String, String> header, final PostCallback callback) {
		return this.getHostsSync(hosts, url, header, callback);
	}

	/**
	 * Downloads one absolute URL, choosing the proxy client up front when a WAP APN exists rather
	 * than trying direct first.
	 */
	public boolean download(String url, final DownloadCallback callback, final ProgressListener pgrListener) {
		return this.doDownload(url, callback, pgrListener);
	}

	/**
	 * Tries hosts in array order with a fresh HttpResult each time and stops at the first status
	 * other than 3007 or 3008, so the callback sees only the last attempt. With an empty array the
	 * loop never runs and the callback receives status 1 with null data.
	 */
	private boolean postHostsFallback(String[] hosts, String url,
			Map<String, String> header, byte[] entity,
			final PostCallback callback) {
		boolean retry = true;
		HttpResult result = new HttpResult();
		try {
			for (int i = 0, length = hosts.length; retry && i < length; i++) {
				result = new HttpResult();
				this.postHttps(hosts[i], url, header, entity, result);
				// Example: hosts a, b, c where a fails DNS (3007) and b answers HTTP 500 (3600);
				// the loop stops after b and c is never contacted.
				retry = (3007 == result.getStatusCode() || 3008 == result.getStatusCode()) ? true : false;
			}
		} catch (Throwable t) {
			// Reached for failures outside the per-request handlers, such as a null hosts array;
			// the status becomes 2 while any data from the last attempt is kept.
			logError("[url:" + url + "][hosts:" + hosts + "] do post sync failed(Throwable)", t);
			result.setStatusCode(STATUS_SYSTEM_EXCEPTION);
		} finally {
			// Runs after both normal completion and the Throwable path, so a non-null callback is
			// invoked once per call.
			if (callback != null) {
				callback.onComplete(result.getStatusCode(), result.getData());
			}
		}
		return true;
	}

	/**
	 * Same host loop and retry rule as postHostsFallback, but each host gets a plain HTTP POST.
	 */
	private boolean postHostsPlain(String[] hosts, String url,
			Map<String, String> header, byte[] entity,
			final PostCallback callback) {
		boolean retry = true;
		HttpResult result = new HttpResult();
		try {
			for (int i = 0, length = hosts.length; retry && i < length; i++) {
				result = new HttpResult();
				this.postHttp(hosts[i], url, header, entity, result);
				retry = (3007 == result.getStatusCode() || 3008 == result.getStatusCode()) ? true : false;
			}
		} catch (Throwable t) {
			logError("[url:" + url + "][hosts:" + hosts + "] do post sync failed(Throwable)", t);
			result.setStatusCode(STATUS_SYSTEM_EXCEPTION);
		} finally {
			if (callback != null) {
				callback.onComplete(result.getStatusCode(), result.getData());
			}
		}
		return true;
	}

	/**
	 * Same host loop and retry rule, issuing GETs; a null header map fails inside doGet and is
	 * reported there as status 2.
	 */
	private boolean getHostsSync(String[] hosts, String url,
			Map<String, String> header, final PostCallback callback) {
		boolean retry = true;
		HttpResult result = new HttpResult();
		try {
			for (int i = 0, length = hosts.length; retry && i < length; i++) {
				result = new HttpResult();
				this.getHttp(hosts[i], url, header, result);
				retry = (3007 == result.getStatusCode() || 3008 == result.getStatusCode()) ? true : false;
			}
		} catch (Throwable t) {
			logError("[url:" + url + "][hosts:" + hosts + "] do get sync failed(Throwable)", t);
			result.setStatusCode(STATUS_SYSTEM_EXCEPTION);
		} finally {
			if (callback != null) {
				callback.onComplete(result.getStatusCode(), result.getData());
			}
		}
		return true;
	}

	/**
	 * At most two attempts per host: direct, then through the WAP proxy only when the direct one
	 * ended in 3009 or 3010.
	 */
	private void postHttps(String host, String url, Map<String, String> header,
			byte[] entity, HttpResult result){
		this.doPostHttps(null, host, url, header, entity, result);

		if (3009 != result.getStatusCode() && // System.Unreachable
				3010 != result.getStatusCode()) { // System.Timeout
			return;
		}

		// Without a WAP APN the direct result stands, including its 3009 or 3010 status.
		ApnInfo apn = this.proxyProvider.getWapApn();
		if (apn == null) {
			return;
		}

		// The proxy attempt overwrites both status and data in result, so the direct failure is
		// not visible afterwards.
		this.doPostHttps(apn, host, url, header, entity, result);
	}

	private void postHttp(String host, String url, Map<String, String> header,
			byte[] entity, HttpResult result) {
		this.doPostHttp(null, host, url, header, entity, result);

		if (3009 != result.getStatusCode() && // System.Unreachable
				3010 != result.getStatusCode()) { // System.Timeout
			return;
		}

		ApnInfo apn = this.proxyProvider.getWapApn();
		if (apn == null) {
			return;
		}

		this.doPostHttp(apn, host, url, header, entity, result);
	}

	private void getHttp(String host, String url, Map<String, String> header,
			HttpResult result) {
		this.doGet(null, host, url, header, result);

		if (3009 != result.getStatusCode() && // System.Unreachable
				3010 != result.getStatusCode()) { // System.Timeout
			return;
		}

		ApnInfo apn = this.proxyProvider.getWapApn();
		if (apn == null) {
			return;
		}

		this.doGet(apn, host, url, header, result);
	}

	/**
	 * Executes one HTTPS POST and writes exactly one status and data pair into result at the end,
	 * whatever path was taken. The proxy flag decides which cached client is used and whether gzip
	 * bodies get decompressed.
	 */
	private void doPostHttps(ApnInfo apn, String host, String url,
			Map<String, String> header, byte[] entity, HttpResult result) {
		long httpCost = 0, readCost = 0;
		long start = 0;
		HttpClient httpClient;
		boolean proxy = false;
		if (apn != null) {
			proxy = true;
			httpClient = getProxySslClient(apn);
		} else {
			proxy = false;
			httpClient = getDefaultSslClient();
		}

		byte[] respData = null;
		int respCode = 0;
		try {
			// Host and port are fixed here, so url is only the request path sent to that host on
			// 443.
			HttpHost respHost = new HttpHost(host, 443, HTTPS_SCHEME);
			HttpPost httpPost = new HttpPost(url);
			Header[] headers = toHeaders(header);
			httpPost.setHeaders(headers);
			// A null entity sends the POST with no body.
			if (entity != null) {
				httpPost.setEntity(new ByteArrayEntity(entity));
			}

			// httpCost measures the round trip up to headers; readCost separately measures reading
			// the body.
			start = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(respHost, httpPost);
			httpCost = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			// Only 2xx counts as success; 3xx and above fall to the error branch.
			if (code >= HttpStatus.SC_OK
					&& code < HttpStatus.SC_MULTIPLE_CHOICES) {
				HttpEntity respEntity = response.getEntity();
				if (respEntity != null) {
					// Gzip bodies are unpacked only on the proxy path; on a direct connection the
					// bytes are returned as received.
					if (proxy && isGzipEncoded(respEntity)) {
						logInfo("[host:" + host
								+ "][url:" + url
								+ "] decompress response compressed by proxy server");
						byte[] ungzip = EntityUtils.toByteArray(respEntity);
						// If decompression fails ungzip returns null, yet the status below is
						// still 0, so callers can see success with null data.
						respData = ungzip(ungzip);
					} else {
						respData = EntityUtils.toByteArray(respEntity);
					}

					readCost = System.currentTimeMillis() - start;
					respCode = STATUS_SUCCESS;
					logDebug("[host:" + host + "][url:" + url
							+ "][respMillis:" + httpCost + "][recvMillis:" + readCost
							+ "][rcode:0] do post ok(" + statusLine + ")");
				}
				else {
					// A 2xx response without an entity is reported as 3003 with null data.
					respCode = STATUS_EMPTY_RESPONSE;
					logWarn("[host:" + host + "][url:" + url + "][respMillis:" + httpCost
							+ "][recvMillis:0][rcode:" + respCode
							+ "] do post error(empty reponse)\n" + statusLine + "\n"
							+ dumpHeaders(response));
				}
			}
			else {
				// POST HTTP errors are offset by 3100, unlike GET and download which use 3000: a
				// 404 becomes 3504 and a 500 becomes 3600.
				respCode = 3100 + code;
				// Consuming the entity releases the connection back to the pool before the method
				// returns.
				EntityUtils.consume(response.getEntity());
				logWarn("[host:" + host + "][url:" + url + "][respMillis:" + httpCost
						+ "][recvMillis:0][rcode:" + respCode
						+ "] do post error(error code)\n" + statusLine + "\n"
						+ dumpHeaders(response));
			}
		} catch (ConnectException e) {
			// The specific catches precede the IOException catch because ConnectException,
			// SocketTimeoutException, UnknownHostException and ClientProtocolException all extend
			// IOException and would otherwise be swallowed there.
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_UNREACHABLE;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(ConnectException)", e);
		} catch (SocketTimeoutException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_TIMEOUT;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(SocketTimeoutException)", e);
		} catch (UnknownHostException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_DNS_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(UnknownHostException)", e);
		} catch (ClientProtocolException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_HTTP_PROTOCOL_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(ClientProtocolException)", e);
		} catch (IOException e) {
			httpCost = System.currentTimeMillis() - start;
			// Other I/O errors are split on the message text: one mentioning ECONNRESET yields
			// 3008, which moves the host loop on, while any other yields 3005, which stops it.
			respCode = StringUtils.contains(e.getMessage(), "ECONNRESET") ? STATUS_CONNECTION_RESET : STATUS_IO_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(IOException)", e);
		} catch (Exception e) {
			httpCost = System.currentTimeMillis() - start;
			// A null header map ends up here through toHeaders and is reported as status 2.
			respCode = STATUS_SYSTEM_EXCEPTION;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(Exception)", e);
		} catch (Throwable t) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_SYSTEM_EXCEPTION;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(Throwable)", t);
		}
		// Written after the try so every outcome, including success, replaces whatever an earlier
		// attempt left in result.
		result.setStatusCode(respCode);
		result.setData(respData);
	}

	/**
	 * Plain-HTTP twin of doPostHttps; it uses the non-TLS clients and lets HttpHost pick the http
	 * scheme's default port.
	 */
	private void doPostHttp(ApnInfo apn, String host, String url,
			Map<String, String> header, byte[] entity, HttpResult result) {
		long httpCost = 0, readCost = 0;
		long start = 0;
		HttpClient httpClient;
		boolean proxy = false;
		if (apn != null) {
			proxy = true;
			httpClient = getProxyClient(apn);
		} else {
			proxy = false;
			httpClient = getDefaultClient();
		}

		byte[] respData = null;
		int respCode = 0;
		try {
			// With no port given the scheme default applies, so the request goes to port 80 on
			// host.
			HttpHost respHost = new HttpHost(host);
			HttpPost httpPost = new HttpPost(url);
			Header[] headers = toHeaders(header);
			httpPost.setHeaders(headers);
			if (entity != null) {
				httpPost.setEntity(new ByteArrayEntity(entity));
			}

			start = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(respHost, httpPost);
			httpCost = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			if (code >= HttpStatus.SC_OK
					&& code < HttpStatus.SC_MULTIPLE_CHOICES) {
				HttpEntity respEntity = response.getEntity();
				if (respEntity != null) {
					if (proxy && isGzipEncoded(respEntity)) {
						logInfo("[host:" + host
								+ "][url:" + url
								+ "] decompress response compressed by proxy server");
						byte[] ungzip = EntityUtils.toByteArray(respEntity);
						respData = ungzip(ungzip);
					} else {
						respData = EntityUtils.toByteArray(respEntity);
					}

					readCost = System.currentTimeMillis() - start;
					respCode = STATUS_SUCCESS;
					logDebug("[host:" + host + "][url:" + url
							+ "][respMillis:" + httpCost + "][recvMillis:" + readCost
							+ "][rcode:0] do post ok(" + statusLine + ")");
				}
				else {
					respCode = STATUS_EMPTY_RESPONSE;
					logWarn("[host:" + host + "][url:" + url + "][respMillis:" + httpCost
							+ "][recvMillis:0][rcode:" + respCode
							+ "] do post error(empty reponse)\n" + statusLine + "\n"
							+ dumpHeaders(response));
				}
			}
			else {
				// Same 3100 offset as the HTTPS POST path, so a 403 becomes 3503.
				respCode = 3100 + code;
				EntityUtils.consume(response.getEntity());
				logWarn("[host:" + host + "][url:" + url + "][respMillis:" + httpCost
						+ "][recvMillis:0][rcode:" + respCode
						+ "] do post error(error code)\n" + statusLine + "\n"
						+ dumpHeaders(response));
			}
		} catch (ConnectException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_UNREACHABLE;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(ConnectException)", e);
		} catch (SocketTimeoutException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_TIMEOUT;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(SocketTimeoutException)", e);
		} catch (UnknownHostException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_DNS_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(UnknownHostException)", e);
		} catch (ClientProtocolException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_HTTP_PROTOCOL_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(ClientProtocolException)", e);
		} catch (IOException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = StringUtils.contains(e.getMessage(), "ECONNRESET") ? STATUS_CONNECTION_RESET : STATUS_IO_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(IOException)", e);
		} catch (Exception e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_SYSTEM_EXCEPTION;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(Exception)", e);
		} catch (Throwable t) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_SYSTEM_EXCEPTION;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do post failed(Throwable)", t);
		}
		result.setStatusCode(respCode);
		result.setData(respData);
	}

	/**
	 * Executes one GET with no request body, following the same status and timing rules as the
	 * POST methods except for the HTTP error offset.
	 */
	private void doGet(ApnInfo apn, String host, String url,
			Map<String, String> header, HttpResult result) {
		long httpCost = 0, readCost = 0;
		long start = 0;
		HttpClient httpClient;
		boolean proxy = false;
		if (apn != null) {
			proxy = true;
			httpClient = getProxyClient(apn);
		} else {
			proxy = false;
			httpClient = getDefaultClient();
		}

		byte[] respData = null;
		int respCode = 0;
		try {
			HttpHost respHost = new HttpHost(host);
			HttpGet httpGet = new HttpGet(url);
			Header[] headers = toHeaders(header);
			httpGet.setHeaders(headers);

			start = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(respHost, httpGet);
			httpCost = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			if (code >= HttpStatus.SC_OK
					&& code < HttpStatus.SC_MULTIPLE_CHOICES) {
				HttpEntity respEntity = response.getEntity();
				if (respEntity != null) {
					if (proxy && isGzipEncoded(respEntity)) {
						logInfo("[host:" + host
								+ "][url:" + url
								+ "] decompress response compressed by proxy server");
						byte[] ungzip = EntityUtils.toByteArray(respEntity);
						respData = ungzip(ungzip);
					} else {
						respData = EntityUtils.toByteArray(respEntity);
					}

					readCost = System.currentTimeMillis() - start;
					respCode = STATUS_SUCCESS;
					logDebug("[host:" + host + "][url:" + url
							+ "][respMillis:" + httpCost + "][recvMillis:" + readCost
							+ "][rcode:0] do get ok(" + statusLine + ")");
				}
				else {
					respCode = STATUS_EMPTY_RESPONSE;
					logWarn("[host:" + host + "][url:" + url + "][respMillis:" + httpCost
							+ "][recvMillis:0][rcode:" + respCode
							+ "] do get error(empty reponse)\n" + statusLine + "\n"
							+ dumpHeaders(response));
				}
			} else {
				// GET errors use a 3000 offset: a 404 becomes 3404 and a 503 becomes 3503.
				respCode = 3000 + code;
				EntityUtils.consume(response.getEntity());
				logWarn("[host:" + host + "][url:" + url + "][respMillis:" + httpCost
						+ "][recvMillis:0][rcode:" + respCode
						+ "] do get error(error code)\n" + statusLine + "\n"
						+ dumpHeaders(response));
			}
		} catch (ConnectException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_UNREACHABLE;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do get failed(ConnectException)", e);
		} catch (SocketTimeoutException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_TIMEOUT;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do get failed(SocketTimeoutException)", e);
		} catch (UnknownHostException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_DNS_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do get failed(UnknownHostException)", e);
		} catch (ClientProtocolException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_HTTP_PROTOCOL_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do get failed(ClientProtocolException)", e);
		} catch (IOException e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = StringUtils.contains(e.getMessage(), "ECONNRESET") ? STATUS_CONNECTION_RESET : STATUS_IO_ERROR;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do get failed(IOException)", e);
		} catch (Exception e) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_SYSTEM_EXCEPTION;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do get failed(Exception)", e);
		} catch (Throwable t) {
			httpCost = System.currentTimeMillis() - start;
			respCode = STATUS_SYSTEM_EXCEPTION;
			logError("[host:" + host + "][url:" + url + "][millis:" + httpCost
					+ "] do get failed(Throwable)", t);
		}
		result.setStatusCode(respCode);
		result.setData(respData);
	}

	/**
	 * Streams the body of one GET into memory and reports the status and collected bytes through
	 * callback. The status starts at 3000 and ends at 0 only after the stream is fully read.
	 */
	private boolean doDownload(String url, final DownloadCallback callback, final ProgressListener pgrListener) {
		long spendMs = 0, readMs = 0;
		long start = 0;

		int respCode = 3000;
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Bytes are read in 4 KB chunks; the progress listener fires once per chunk.
		byte[] buffer = new byte[1024 * 4];

		try {
			long loaded = 0;
			HttpGet get = new HttpGet(url);
			start = System.currentTimeMillis();
			// Executes the absolute URL without a separate HttpHost, so host and port come from
			// url itself.
			HttpResponse response = this.getClient().execute(get);
			spendMs = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			StatusLine statusLine = response.getStatusLine();
			respCode = statusLine.getStatusCode();
			// Non-2xx statuses get a 3000 offset, matching doGet: a 404 becomes 3404.
			if (respCode >= 300 || respCode < 200) {
				respCode += 3000;
				EntityUtils.consume(response.getEntity());
				logWarn("[url:" + url + "][respMillis:" + spendMs + "][recvMillis:0][rcode:" + respCode
						+ "] do download error(error code)\n" + statusLine + "\n"
						+ dumpHeaders(response));
				// Returning inside try still runs the finally block, so the callback receives the
				// error status and an empty byte array.
				return true;
			}

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				// 3003 marks a successful status line with no entity, the same code the request
				// methods use.
				respCode = 3003;
				logWarn("[url:" + url + "][respMillis:" + spendMs + "][recvMillis:0][rcode:" + respCode
						+ "] do download error(empty reponse)\n" + statusLine + "\n"
						+ dumpHeaders(response));
				return true;
			}

			// A negative value means the length is unknown, and the listener receives it unchanged
			// as total.
			long contentLen = entity.getContentLength();
			InputStream is = entity.getContent();
			while (true) {
				int len = is.read(buffer);
				if (-1 == len)
					break;

				baos.write(buffer, 0, len);

				loaded += len;
				if (pgrListener != null) {
					// loaded is cumulative, so with a 10000-byte body the listener sees 4096, 8192
					// and 10000.
					pgrListener.onProgress(loaded, contentLen);
				}
			}
			readMs = System.currentTimeMillis() - start;
			respCode = 0;
			logDebug("[url:" + url + "][respMillis:" + spendMs + "][recvMillis:" + readMs
					+ "][rcode:0] do download ok(" + statusLine + ")");
		} catch (UnknownHostException e) {
			readMs = System.currentTimeMillis() - start;
			respCode = 3007;
			logError("[url:" + url + "][millis:" + readMs
					+ "] do download failed(UnknownHostException)", e);
		} catch (ClientProtocolException e) {
			readMs = System.currentTimeMillis() - start;
			respCode = 3004;
			logError("[url:" + url + "][millis:" + readMs
					+ "] do download failed(ClientProtocolException)", e);
		} catch (IOException e) {
			// No separate catches exist here for ConnectException or SocketTimeoutException, so
			// they land in this branch as 3005 unless the message mentions ECONNRESET.
			readMs = System.currentTimeMillis() - start;
			respCode = StringUtils.contains(e.getMessage(), "ECONNRESET") ? 3008 : 3005;
			logError("[url:" + url + "][millis:" + readMs
					+ "] do download failed(IOException)", e);
		} catch (Exception e) {
			// No status is assigned in this branch or the next, so respCode keeps its last value:
			// 3000 before the status line, the raw HTTP status after it.
			readMs = System.currentTimeMillis() - start;
			logError("[url:" + url + "][millis:" + readMs
					+ "] do download failed(Exception)", e);
		}  catch (Throwable t) {
			readMs = System.currentTimeMillis() - start;
			logError("[url:" + url + "][millis:" + readMs
					+ "] do download failed(Throwable)", t);
		} finally {
			if (callback != null) {
				// The callback gets whatever was buffered, which after a mid-stream failure is the
				// partial body.
				data = baos.toByteArray();
				callback.onComplete(respCode, data);
			}
		}
		return true;
	}

	/**
	 * Joins every response header with newlines and no trailing newline; a response with no
	 * headers yields an empty string.
	 */
	public String dumpHeaders(HttpResponse resp) {
		Header[] headers = resp.getAllHeaders();
		StringBuffer headerMsg = new StringBuffer();
		boolean first = true;
		for (Header header : headers) {
			if (first) {
				first = false;
			} else {
				headerMsg.append("\n");
			}
			headerMsg.append(header);
		}
		return headerMsg.toString();
	}

	/**
	 * True when Content-Encoding is present, non-empty and contains gzip in any case, so a value
	 * such as x-gzip also matches.
	 */
	private boolean isGzipEncoded(HttpEntity entity) {
		Header header = entity.getContentEncoding();
		if (header != null) {
			String encoding = header.getValue();
			if (!StringUtils.isEmpty(encoding)) {
				encoding = encoding.toLowerCase(Locale.getDefault());
				if (encoding.contains("gzip")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Wraps GzipUtils so a decompression failure is logged and returned as null instead of
	 * escaping the request method.
	 */
	private byte[] ungzip(byte[] gzipData) {
		byte[] ungzip = null;
		try {
			ungzip = GzipUtils.ungzip(gzipData);
		} catch (Exception e) {
			logError("ungzip failed(Exception)", e);
		}
		return ungzip;
	}

	/**
	 * Picks the proxy client when a WAP APN exists, otherwise the shared direct client; only
	 * doDownload uses it.
	 */
	private HttpClient getClient() {
		HttpClient client = null;
		ApnInfo apn = this.proxyProvider.getWapApn();
		if (apn != null) {
			client = getProxyClient(apn);
		}
		else {
			client = getDefaultClient();
		}
		return client;
	}

	/**
	 * Converts the map into an array sized to its entry count, in the map's iteration order; an
	 * empty map yields no headers, and a null map raises NullPointerException, which the request
	 * methods turn into status 2.
	 */
	private Header[] toHeaders(Map<String, String> headers) {
		Header[] array = new Header[headers.size()];

		int index = 0;
		Set<Map.Entry<String, String>> entrySet = headers.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String name = entry.getKey();
			String value = entry.getValue();
			array[index] = new BasicHeader(name, value);
			++index;
		}

		return array;
	}

	/**
	 * Writes at UacLog debug level when logging is enabled.
	 */
	public void logInfo(String msg) {
		if (!this.logEnabled) {
			return;
		}
		UacLog.debug(CLASS_NAME, msg);
	}

	/**
	 * Writes at UacLog info level when logging is enabled; the success lines of every request go
	 * through here.
	 */
	public void logDebug(String msg) {
		if (!this.logEnabled) {
			return;
		}
		UacLog.info(CLASS_NAME, msg);
	}

	/**
	 * Routed to FileLogger at error level, so HTTP error responses and empty responses persist
	 * beyond the in-memory log.
	 */
	public void logWarn(String msg) {
		if (!this.logEnabled) {
			return;
		}
		FileLogger.error(CLASS_NAME, msg);
	}

	/**
	 * Records the message with its stack trace through FileLogger when logging is enabled.
	 */
	public void logError(String msg, Throwable msgEx) {
		if (!this.logEnabled) {
			return;
		}
		FileLogger.error(CLASS_NAME, msg, msgEx);
	}

	// TLS socket factory backed by the platform's default trust managers
	private static class TlsSocketFactory extends
			SSLSocketFactory {
		/**
		 * Each factory owns its own TLS context; getInstance can throw NoSuchAlgorithmException
		 * during construction, which the constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TlsSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Null arguments make the context use the platform's default key managers, trust
			// managers and random source.
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Layers TLS over an already connected socket, as happens when a request goes through
			// a proxy, and then checks host against the certificate; a mismatch raises an
			// SSLException, which the request methods map through their IOException branch.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected TLS socket for the connection manager to connect itself.
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Mutable holder that the per-host methods fill; its status starts at 1 so a result that no
	 * request wrote is distinguishable from success.
	 */
	private class HttpResult {
		private int statusCode = STATUS_DEFAULT_REQUEST_FAILED;
		private byte[] data = null;

		public int getStatusCode() {
			return statusCode;
		}
		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
		public byte[] getData() {
			return data;
		}
		public void setData(byte[] data) {
			this.data = data;
		}
	}

	/**
	 * Receives the final status and the downloaded bytes, which may be empty or partial on
	 * failure.
	 */
	public interface DownloadCallback {
		public void onComplete(int code, byte[] data);
	}

	/**
	 * loaded grows by each chunk read; total is the entity length, negative when the server did
	 * not send one.
	 */
	public interface ProgressListener {
		public void onProgress(long loaded, long total);
	}

	/**
	 * Receives the final status and response body for the POST and GET host loops; data is null
	 * unless a 2xx response carried a body.
	 */
	public interface PostCallback {
		public void onComplete(int code, byte[] data);
	}
}
