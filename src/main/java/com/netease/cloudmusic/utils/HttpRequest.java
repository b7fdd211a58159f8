package com.netease.cloudmusic.utils;

import android.util.Log;

import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpMessage;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.ProtocolVersion;
import com.netease.mam.org.apache.http.client.CookieStore;
import com.netease.mam.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpPost;
import com.netease.mam.org.apache.http.client.methods.HttpRequestBase;
import com.netease.mam.org.apache.http.impl.client.AbstractHttpClient;
import com.netease.mam.org.apache.http.message.AbstractHttpMessage;
import com.netease.mam.org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.netease.mam.org.apache.http.NameValuePair;

/**
 * A request is single-use. It counts as executed once a response is stored, and after that the
 * setters throw IllegalStateException.
 */
public class HttpRequest {

	/**
	 * For example, "text/html; charset=UTF-8" captures "UTF-8" in group 1.
	 */
	private static final Pattern charsetPattern = Pattern
			.compile("^.*;\\s*charset=(.+)\\s*$",
					Pattern.CASE_INSENSITIVE);

	/**
	 * A single client is shared by every instance. A cookie store set through one request
	 * therefore applies to all of them.
	 */
	private static AbstractHttpClient httpClient;
	private static final String tag = HttpRequest.class.getName();

	private HttpRequestBase request;
	private String method = "GET";
	private Map<String, String> params;
	private String url;
	private HttpMessage headers;
	private HttpResponse response;
	private boolean retryEnabled;

	/**
	 * Create an HttpRequest instance.
	 * 
	 */
	public HttpRequest() {
		this(null);
	}

	/**
	 * Create an HttpRequest instance with, which will send request to the
	 * specified url.
	 * 
	 */
	public HttpRequest(String url) {
		this(url, null, "GET");
	}

	/**
	 * Create an HttpRequest instance, which will send request to the specified
	 * url with the key and value pairs in parameters map with a
	 * method("GET" or "POST"). Invoking execute() will throws an
	 * unsupported method exception if the method is other then GET and POST,
	 * 
	 */
	public HttpRequest(String url, Map<String, String> params, String method) {
		// The map is copied so that later changes to the caller's map do not reach this request.
		this.params = (params != null) ? new HashMap<String, String>(params)
				: new HashMap<String, String>();
		this.url = url;
		// The method is not validated here. An unsupported value only fails in execute().
		this.method = method;
		// The header container must exist before setAcceptGzip, which reads and adds headers.
		this.headers = new HeaderContainer();
		headers.addHeader("User-Agent", "android");
		setAcceptGzip(true);

		// The shared client is created here so that setCookieStore can use it straight away.
		getHttpClient();
		response = null;
	}

	/**
	 * Sets the http params. Method can be called in any status and
	 * take immediate effect.
	 * 
	 */
	public void setParams(Map<String, String> params) {
		this.params = (params != null) ? new HashMap<String, String>(params)
				: new HashMap<String, String>();
	}

	/**
	 * Set whether request accept gzip response. This only has effects on response body. 
	 * Some other header will still processed. Method can be called in not-executed status
	 * only. 
	 * @param accept
	 */
	public void setAcceptGzip(boolean accept) {
		if (isExecuted()) {
			throw new IllegalStateException("Already executed.");
		}
		if (accept) {
			// If an Accept-Encoding header is already present, no second one is added.
			if (headers.getFirstHeader("Accept-Encoding") == null) {
				addHeader("Accept-Encoding", "gzip");
			}
		} else {
			removeHeader("Accept-Encoding");
		}
	}

	/**
	 * Sets the cookie store. Method can only be called in not-executed status.
	 * 
	 */
	public void setCookieStore(CookieStore store) {
		if (store == null) {
			throw new NullPointerException("cookieStore");
		}
		if (isExecuted()) {
			throw new IllegalStateException("Already executed.");
		}
		httpClient.setCookieStore(store);
	}

	/**
	 * Sets the request method, only GET and POST is supported. Method can be
	 * set in not-executed status only.
	 * 
	 */
	public void setMethod(String method) {
		if (isExecuted()) {
			throw new IllegalStateException("Already executed.");
		}
		if (!"GET".equalsIgnoreCase(method) && !"POST".equalsIgnoreCase(method)) {
			throw new IllegalArgumentException();
		}
		this.method = method;
	}

	/**
	 * Adds an header to http request. Method can be called in not-executed
	 * status only.
	 * 
	 */
	public void addHeader(String key, String value) {
		if (key == null) {
			throw new NullPointerException("name");
		}
		if (isExecuted()) {
			throw new IllegalStateException("Already executed.");
		}
		headers.addHeader(key, value);
	}

	/**
	 * Removes an header to http request. Method can be called in not-executed
	 * status only.
	 * 
	 */
	private void removeHeader(String key) {
		if (isExecuted()) {
			throw new IllegalStateException("Already executed.");
		}
		headers.removeHeaders(key);
	}

	/**
	 * Get status code of http response. Method must be called after completion
	 * of request execution.
	 * 
	 */
	public int getStatusCode2() {
		if (!isExecuted()) {
			throw new IllegalStateException("Not executed.");
		}
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Get all headers(which has the same name) of http response. Method must be
	 * called after completion of request execution.
	 * 
	 */
	public Header[] getHeaders(String key) {
		if (!isExecuted()) {
			throw new IllegalStateException("Not executed.");
		}
		return response.getHeaders(key);
	}

	/**
	 * Returns the body of http response as string. The charset used in decoding
	 * the byte buffer is determined in the following ways:
	 * <ol>
	 * <li>Charset declared in the http header(Content-Type)</li>
	 * <li>System default charset by curremt system property(file.encoding). If
	 * unspecified system property found, should defaults to UTF-8.</li>
	 * </ol>
	 * 
	 */
	public String getResponseString() throws IOException {
		String encoding = null;
		String errorMessage = null;

		Header[] contentHeaders = getHeaders("Content-Type");
		// Only the first Content-Type header is examined.
		if (contentHeaders.length > 0) {
			Matcher charsetMatcher = charsetPattern
					.matcher(contentHeaders[0].getValue());
			String charset;
			if (charsetMatcher.matches() && (charset = charsetMatcher.group(1)) != null) {
					encoding = charset;
			}
		}

		if (encoding == null) {
			encoding = System.getProperty("file.encoding", "UTF-8");
		}

		String result = null;
		try {
			result = decodeBody(encoding);
		} catch (UnsupportedEncodingException e) {
			errorMessage = "Unsupported charset=" + encoding;
			Log.e(tag, errorMessage, e);
			// An unknown charset yields null. Other IOExceptions from reading the body propagate.
			result = null;
		}
		return result;
	}

	/**
	 * Returns the decoded string of response body.
	 */
	public String decodeBody(String charset) throws IOException {
		// Each call reads the response entity again through getResponseBytes.
		return new String(getResponseBytes(), charset);
	}

	/**
	 * Triggers the actual execution of http request. Method must be called in
	 * not-executed status.
	 * 
	 */
	public void execute() throws IOException {
		if (isExecuted()) {
			throw new IllegalStateException("Already executed.");
		}
		if (url == null) {
			throw new NullPointerException("url");
		}
		
		HttpRequestBase req;
		if ("GET".equalsIgnoreCase(method)) {
			// A preset request is reused only when its type matches the method. Otherwise a fresh
			// one is built.
			if(request instanceof HttpGet){
				req = request;
			}else{
				req = new HttpGet();
			}
			applyQueryParams((HttpGet) req, url, params);
		} else if ("POST".equalsIgnoreCase(method)) {
			if(request instanceof HttpPost){
				req = request;
			}else{
				req = new HttpPost();
			}
			applyPostParams((HttpPost) req, url, params);
		} else {
			throw new IllegalArgumentException("Unsupported method:" + method);
		}
		
		// setHeader replaces a same-named header already on a preset request.
		Header[] arr$ = headers.getAllHeaders();
		for (Header header : arr$) {
			req.setHeader(header);
		}

		// Redirects are not followed, so callers see the 3xx status themselves.
		req.getParams().setBooleanParameter(
				"http.protocol.handle-redirects", false);

		int retryTime = 0;
		// At most 3 attempts are made. The counter is incremented in the condition, so the catch
		// sees 1, 2 or 3.
		while (retryTime++ < 3) {
			try {
				HttpResponse response2 = null;
				long start = System.currentTimeMillis();
				response2 = httpClient.execute(req);
				Log.d(tag, System.currentTimeMillis()-start + "ms"+" on url: "+url);
				// The response is stored only on success. That is what switches the request to the
				// executed state.
				response = response2;
				
				break;
			} catch (IOException e) {
				e.printStackTrace();
				// With retry disabled, the default, the first IOException is rethrown. It is also
				// rethrown when the network is down.
				if (retryTime >= 3 || !NeteaseMusicUtils.isNetworkAvailable() || !retryEnabled) {
					throw e;
				} else {
					Log.d(tag, "IOException,retryTime:" + retryTime +" on url:"+url);
				}
			}
		}
		}
	
	
	/**
	 * set retry enabled or not.default false
	 * @param enabled
	 */
	public void setRetryEnabled(boolean enabled){
		this.retryEnabled = enabled;
	}
	
	/**
	 * 
	 * 在req未被创建时可以事先设定一个
	 * @param req
	 */
	public void setRequest(HttpRequestBase req){
		request = req;
	}
	
	/**
	 * 
	 * set url
	 * @param url
	 */
	public void setUrl(String url){
		if (url == null) {
			throw new NullPointerException("url");
		}
		if (isExecuted()) {
			throw new IllegalStateException("Not executed.");
		}
		this.url = url;
	}

	/**
	 * Get the body of http response as byte array. Method must be called after
	 * completion of request execution.
	 */
	public byte[] getResponseBytes() throws IOException {
		if (!isExecuted()) {
			throw new IllegalStateException("Not executed.");
		}
		InputStream is = null;
		try {
			
			Header contentEncodingHeader = response
					.getFirstHeader("Content-Encoding");
			// The body is unzipped whenever Content-Encoding says gzip, whatever setAcceptGzip was
			// given.
			if (contentEncodingHeader != null
					&& "gzip".equalsIgnoreCase(contentEncodingHeader.getValue())) {
				is = new GZIPInputStream(response.getEntity().getContent());
			} else {
				is = response.getEntity().getContent();
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readCount = 0;
			// Reading stops at the first read that returns 0 or less.
			while ((readCount = is.read(buffer)) > 0) {
				bos.write(buffer, 0, readCount);
			}
			return bos.toByteArray();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	
	/**
	 * Verify whether request has executed (called {@link #execute()})
	 * 
	 */
	private boolean isExecuted() {
		return response != null;
	}

	private void applyQueryParams(HttpGet get, String url,
			Map<String, String> params) {
		// construct query string
		Map<String, String> queries = new HashMap<String, String>();
		// Keys with null values are left out. Keys and values are URL-encoded as UTF-8.
		for (String key : params.keySet()) {
			if (params.get(key) == null) {
				// Null values are skipped
				continue;
			}
			try {
				queries.put(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(
						params.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.w(tag,
						"Unable use utf-8 for url encoding. Default charset applied.",
						e);
				queries.put(URLEncoder.encode(key),
						URLEncoder.encode(params.get(key)));
			}
		}
		try {
			URI uri = new URI(url);
			String query = uri.getRawQuery();
			// Query fields already in the URL are kept unless the params map has the same key, and
			// the map value wins. Fields without '=' are dropped.
			if (query != null) {
				// This will preserve query string which will not showed up in
				// request parameters
				for (String field : query.split("&")) {
					int equalmark = field.indexOf("=");
					if (equalmark == -1) {
						continue;
					}
					try {
						String key = URLEncoder.encode(URLDecoder.decode(field.substring(0,
								equalmark), "UTF-8"), "UTF-8");
						String value = URLEncoder.encode(URLDecoder.decode(
								field.substring(equalmark + 1), "UTF-8"), "UTF-8");
						if (!queries.containsKey(key)) {
							queries.put(key, value);
						}
					} catch (UnsupportedEncodingException e) {
						Log.w("Unable use utf-8 for url encoding. Default charset applied.",
								e);
						String key = URLEncoder.encode(URLDecoder.decode(field.substring(0,
								equalmark)));
						String value = URLEncoder.encode(URLDecoder.decode(field
								.substring(equalmark + 1)));
						if (!queries.containsKey(key)) {
							queries.put(key, value);
						}
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			// Parameter order follows HashMap iteration, not the URL or insertion order.
			Iterator<String> it = queries.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = queries.get(key);
				sb.append(key);
				sb.append('=');
				sb.append(value);
				if (it.hasNext()) {
					sb.append('&');
				}
			}
			// The base is rebuilt without query or fragment. Scheme, user info, host, port and
			// path are kept.
			URI baseUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
					uri.getPort(), uri.getPath(), null, null);
			StringBuilder targetUrlBuilder = new StringBuilder(
					baseUri.toASCIIString());
			if (sb.length() > 0) {
				targetUrlBuilder.append('?');
				targetUrlBuilder.append(sb);
			}
			// A non-empty fragment is appended after the rebuilt query.
			if (uri.getRawFragment() != null && uri.getRawFragment().length() > 0) {
				targetUrlBuilder.append('#');
				targetUrlBuilder.append(uri.getRawFragment());
			}
			// restore url encoding
			get.setURI(URI.create(targetUrlBuilder.toString()));
		} catch (URISyntaxException e) {
			Log.e(tag, "错误的url", e);
			// A malformed URL surfaces as an unchecked exception from execute().
			throw new RuntimeException(e);
		}
	}

	private void applyPostParams(HttpPost post, String url,
			Map<String, String> params) {
		List pairs = new ArrayList();
		for (String key : params.keySet()) {
			// Unlike GET, null values are passed through as pairs here.
			pairs.add(new BasicNameValuePair(key, params.get(key)));
		}
		try {
			post.setEntity(new FormEntity(pairs, "UTF-8"));
			// The URL is used as given, so any query string it carries is left unchanged.
			post.setURI(URI.create(url));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding for url is not supported.", e);
		}
	}

	public static synchronized AbstractHttpClient getHttpClient() {
		// The client is created on first use and then reused for every request.
		if (httpClient == null) {
			httpClient = HttpClientFactory.createHttpClient();
		}
		return httpClient;
	}

	private class HeaderContainer extends AbstractHttpMessage {
		@Override
		public ProtocolVersion getProtocolVersion() {
			// This container only holds headers to be copied onto the real request, so it needs no
			// protocol version.
			throw new UnsupportedOperationException();
		}
	}

	class FormEntity extends UrlEncodedFormEntity {
		
		public FormEntity(List<? extends NameValuePair> parameters,
				String charset) throws UnsupportedEncodingException {
			super(parameters, charset);
			StringBuilder contentTypeBuilder = new StringBuilder(
					"application/x-www-form-urlencoded; charset=");
			// A null charset is labelled ISO-8859-1 in the Content-Type.
			if (charset == null) {
				contentTypeBuilder.append("ISO-8859-1");
			} else {
				contentTypeBuilder.append(charset);
			}
			this.setContentType(contentTypeBuilder.toString());
		}
	}
}
