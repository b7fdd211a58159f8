/*
 * Builds requests to the music server's API and turns their responses into text. A static
 * initializer first derives the base and page URLs from the configured host, then seeds a shared
 * persistent cookie store with app and device cookies on that host. Each constructor rewrites a
 * relative API path, or a store or live API path on that host, into a POST to the matching eapi
 * endpoint. The body of that POST is one serialized params value carrying the parameters, with the
 * host cookies nested as a header object. decodeBody then maps non-200 status codes to
 * ApiException and, for serialized requests, trims the body with deserialdata before decoding it.
 */
package com.netease.cloudmusic.api;

import android.net.Uri;

import com.netease.cloudmusic.AppConfig;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.datapackage.ProxyUtils;
import com.netease.cloudmusic.utils.HttpRequest;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PersistentCookieStore;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.mam.org.apache.http.client.CookieStore;
import com.netease.mam.org.apache.http.cookie.Cookie;
import com.netease.mam.org.apache.http.impl.cookie.BasicClientCookie;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends HttpRequest {
    /**
     * Serialization setting used by buildRequestParams when the parameters carry no entry under
     * the empty key; it is also written in as that entry's value.
     */
    public static boolean defaultSerialized = true;
    public static String host;
    public static String apiBase;
    public static String API_BASE;
    public static String httpsApiBase;
    public static String storeApiBase;
    public static String httpsStoreApiBase;
    public static String liveApiBase;
    public static String httpBase;
    public static String httpsBase;
    public static String darenUrl;
    public static String radioIntroUrl;
    public static String serviceUrl;
    public static String vehicleFmUrl;
    public static String guidelineUrl;
    public static String tutorialUrl;
    public static String gainIndexUrl;
    public static String tasteUrl;
    public static String surveyUrl;
    public static String xiaomiHelpUrl;
    public static String securityUrl;
    public static String myLevelUrl;
    public static String productIndexUrl;
    public static String vipUniversalUrl;
    public static String memberUrl;
    public static String liveUrl;
    /** liveUrl under the name the live page's share uses. */
    public static String LIVE_SHARE_URL;
    public static String vipEnhanceUrl;
    public static String ringtoneUrl;
    public static String locationHelpUrl;
    public static String memberDownloadUrl;
    public static String rewardIncomeUrl;
    public static String rewardPayUrl;
    public static String rewardTotalUrl;

    /**
     * 音乐人相关
     */
    public static String musicianMyUrl;

    /**
     * 独立电台相关
     */
    public static String djPraiseUrl;

    /**
     * One persistent store shared by every ApiRequest: the constructor attaches it to each
     * request, and the cookie helpers below read from it.
     */
    private static final CookieStore cookieStore = PersistentCookieStore.getInstance();
    /**
     * Cached 'name=value;' string of the host cookies, rebuilt only by initCookies.
     */
    private static String cookieHeader = "";
    /**
     * Per-request flag set in buildRequestParams and read by decodeBody; it stays false for
     * requests the constructor leaves unconverted, so their bodies are decoded as-is.
     */
    private boolean serialized = false;

    static {
        // initUrls must run first, because initCookies scopes each cookie to host, which initUrls
        // sets.
        initUrls();
        initCookies();
    }

    /**
     * The server's host (with a port if any): the system property cloudmusic.api.host, else the host entry of cloudmusic-api.properties on the class path,
     * else the built-in host.
     */
    private static String configuredHost() {
        String value = System.getProperty("cloudmusic.api.host");
        if (StringUtils.isBlank(value)) {
            InputStream in = ApiRequest.class.getClassLoader().getResourceAsStream("cloudmusic-api.properties");
            if (in != null) {
                try {
                    Properties properties = new Properties();
                    properties.load(in);
                    value = properties.getProperty("host");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return StringUtils.isBlank(value) ? "music.163.com" : value.trim();
    }

    public static void initUrls() {
        // Every URL below is built from host, so calling this again rebuilds all of them from the
        // current host source.
        host = configuredHost();
        httpBase = "http://" + host;
        httpsBase = "https://" + host;
        apiBase = httpBase + "/api/";
        API_BASE = apiBase;
        httpsApiBase = httpsBase + "/api/";
        storeApiBase = httpBase + "/store/api/";
        httpsStoreApiBase = httpsBase + "/store/api/";
        liveApiBase = httpBase.replace("music.163.com", "live.music.163.com") + "/live/api/";
        darenUrl = httpBase + "/daren";
        radioIntroUrl = httpBase + "/m/radio/intro.html";
        guidelineUrl = httpBase + "/guideline";
        serviceUrl = httpBase + "/html/m/service.html";
        vehicleFmUrl = httpBase + "/m/vehiclefm";
        tutorialUrl = httpBase + "/html/m/tutorial_android.html?v=false";
        tasteUrl = httpBase + "/taste";
        surveyUrl = apiBase + "survey";
        xiaomiHelpUrl = httpBase + "/static/help/xiaomi.html";
        gainIndexUrl = httpBase + "/store/m/gain/index";
        securityUrl = httpBase + "/store/m/security";
        myLevelUrl = httpBase + "/store/m/gain/mylevel";
        productIndexUrl = httpBase + "/store/m/product/index";
        vipUniversalUrl = httpBase + "/vip/universal";
        memberUrl = httpBase + "/m/member";
        liveUrl = httpBase + "/m/live?id=";
        LIVE_SHARE_URL = liveUrl;
        vipEnhanceUrl = httpBase + "/vip/enhance";
        ringtoneUrl = httpBase + "/m/ringtone/portal?musicid=";
        locationHelpUrl = httpBase + "/static/help/location.html";
        memberDownloadUrl = httpBase + "/m/member#/record/download";
        rewardIncomeUrl = httpBase + "/store/m/reward/income?rgb=";
        rewardPayUrl = httpBase + "/store/m/reward/pay?targetid=";
        rewardTotalUrl = httpBase + "/store/m/reward/total?";
        musicianMyUrl = httpBase + "/nmusician/m/my";
        djPraiseUrl = httpBase + "/independ/djpraise?id=";
    }

    public static String getDeviceId() {
        return NeteaseMusicUtils.getDeviceId();
    }

    /**
     * Only reapplies the fixed cookies and rebuilds cookieHeader; the URLs keep their current
     * host.
     */
    public static void reset() {
        initCookies();
    }

    public static void initCookies() {
        // Cleared first because the loop at the end appends to it; without this a second call
        // would repeat every pair.
        cookieHeader = "";
        BasicClientCookie cookie;
        cookie = new BasicClientCookie("fortest", AppConfig.AppConfigKeys);
        cookie.setDomain(host);
        // With no config keys, the cookie gets an expiry date earlier than the current time.
        if (StringUtils.isBlank(AppConfig.AppConfigKeys)) {
            cookie.setExpiryDate(new Date((System.currentTimeMillis() - 19850925)));
        }
        cookieStore.addCookie(cookie);
        cookie = new BasicClientCookie("buildver", String.valueOf(179085));
        cookie.setDomain(host);
        cookieStore.addCookie(cookie);
        cookie = new BasicClientCookie("deviceId", NeteaseMusicUtils.getDeviceId());
        cookie.setDomain(host);
        cookieStore.addCookie(cookie);
        cookie = new BasicClientCookie("appver", NeteaseMusicUtils.getAppVersion(NeteaseMusicApplication.getInstance()));
        cookie.setDomain(host);
        cookieStore.addCookie(cookie);
        cookie = new BasicClientCookie("", "android");
        cookie.setDomain(host);
        cookieStore.addCookie(cookie);
        // OS version and device name go through encodeCookieValue; the other values are stored
        // unchanged.
        cookie = new BasicClientCookie("osver", encodeCookieValue(NeteaseMusicUtils.getOsVersion()));
        cookie.setDomain(host);
        cookieStore.addCookie(cookie);
        cookie = new BasicClientCookie("mobilename", encodeCookieValue(NeteaseMusicUtils.getMobileName()));
        cookie.setDomain(host);
        cookieStore.addCookie(cookie);
        cookie = new BasicClientCookie("resolution", NeteaseMusicUtils.getResolution());
        cookie.setDomain(host);
        cookieStore.addCookie(cookie);
        cookie = new BasicClientCookie("channel", AppConstants.CHANNEL);
        cookie.setDomain(host);
        cookieStore.addCookie(cookie);
        // Each host cookie, including any the persistent store already held, is appended with a
        // trailing semicolon, e.g. 'a=1;b=2;'.
        for (Cookie hostCookie : getHostCookies()) {
            cookieHeader += hostCookie.getName() + "=" + hostCookie.getValue() + ";";
        }
    }

    private static String encodeCookieValue(String text) {
        // Null or blank input yields the literal 'unknown'.
        if (text == null || text.trim().length() == 0) {
            return "unknown";
        }
        String encoded;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        // drop control characters and spaces
        while (i < text.length()) {
            // codePointAt never returns a negative value, so this keeps exactly the chars above
            // 32; both halves of a surrogate pair are above 32 and survive. For 'My Phone\n' the
            // kept text is 'MyPhone'.
            if (text.codePointAt(i) < 0 || text.codePointAt(i) > 32) {
                sb.append(text.charAt(i));
            }
            i = i + 1;
        }
        try {
            encoded = URLEncoder.encode(sb.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch only returns the filtered text unencoded
            // as a fallback.
            e.printStackTrace();
            encoded = sb.toString();
        }
        return encoded;
    }

    public ApiRequest(String urlPath) {
        // Starts as GET, but the four-argument constructor switches converted API paths to POST.
        this(urlPath, null, "GET");
    }

    public ApiRequest(String urlPath, Map<String, String> paramsMap) {
        this(urlPath, paramsMap, "POST");
    }

    public ApiRequest(String urlPath, Map<String, String> paramsMap, String method) {
        this(urlPath, paramsMap, method, false);
    }

    public ApiRequest(String urlPath, Map<String, String> paramsMap, String method, boolean asInternal) {
        super(urlPath, paramsMap, method);
        // Every constructor chains here, so all requests share the static cookie store.
        setCookieStore(cookieStore);
        Uri uri = Uri.parse(urlPath);
        boolean isAbsoluteUrl = uri.isAbsolute();
        boolean isStoreApi = uri.getPathSegments().size() > 1 && ("/" + uri.getPathSegments().get(0) + "/" + uri.getPathSegments().get(1) + "/").equals("/store/api/");
        boolean isLiveApi = uri.getPathSegments().size() > 1 && ("/" + uri.getPathSegments().get(0) + "/" + uri.getPathSegments().get(1) + "/").equals("/live/api/");
        if (!isAbsoluteUrl && !isStoreApi && !isLiveApi) {
            // Any other relative path is treated as a plain API call: 'song/detail' becomes
            // '/api/song/detail'.
            urlPath = "/api/" + urlPath;
            uri = Uri.parse(urlPath);
        }

        // own API calls are sent as serialized POST requests to the eapi endpoints
        if (!isAbsoluteUrl || (isStoreApi || isLiveApi) && uri.getHost().equals(host)) {
            String cacheKey = null;
            if (paramsMap != null) {
                // cache_key is removed from the caller's own map before buildRequestParams copies
                // it, so the key travels in the URL and not in the serialized body.
                cacheKey = paramsMap.remove("cache_key");
            }
            // Plain API paths gain httpBase, or httpsBase when asInternal, and '/eapi/' replaces
            // the first '/api/': '/api/song/detail' becomes httpBase + '/eapi/song/detail'. Store
            // and live paths only swap api for eapi.
            String urlPathEapi = isStoreApi ? urlPath.replaceFirst("/store/api/", "/store/eapi/") : (isLiveApi ? urlPath.replaceFirst("/live/api/", "/live/eapi/") : ((asInternal ? httpsBase : httpBase) + urlPath.replaceFirst("/api/", "/eapi/")));
            // Combines the current millisecond and the thread id, e.g. '1234_7'; it is placed in
            // the header object.
            String requestId = System.currentTimeMillis() + "_" + Thread.currentThread().getId();
            // The path given here still holds '/api/', and the URI's query is folded into the
            // body.
            this.setParams(buildRequestParams(uri.getQuery(), uri.getPath(), paramsMap, requestId));
            int index = urlPathEapi.indexOf("?");
            // The query was already moved into the body, so it is cut from the URL; only cache_key
            // is added back.
            if (index == -1 ? false : true) {
                urlPathEapi = urlPathEapi.substring(0, index);
            }
            setUrl(cacheKey != null ? urlPathEapi + "?cache_key=" + URLEncoder.encode(cacheKey) : urlPathEapi);
            // Converted requests are POST whatever method was asked for, since the parameters
            // travel in the body.
            setMethod("POST");
        }

    }

    public ApiRequest(final String urlPath, final String method, final String... keyAndValues) {
        // keyAndValues alternate key and value: ('a', '1', 'b', '2') gives {a=1, b=2}.
        this(urlPath, toParamMap(keyAndValues), method);
    }

    public ApiRequest(String urlPath, String method) {
        this(urlPath, null, method);
    }

    private static Map<String, String> toParamMap(String... keyAndValues) {
        Map<String, String> kvMap = new HashMap<String, String>();
        // The count must be even; with an odd count keyAndValues[i + 1] throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyAndValues.length; i += 2) {
            kvMap.put(keyAndValues[i], keyAndValues[i + 1]);
        }
        return kvMap;
    }

    public static String signParams(Map<String, String> urlParams) {
        // Null or empty maps are rejected before any signing.
        if (urlParams == null || urlParams.size() == 0) {
            throw new IllegalArgumentException("params error");
        }
        List<String> paramsNames = new ArrayList<String>(urlParams.keySet());
        // Names are ordered only by their first code point; the sort is stable, so names sharing a
        // first character keep the key set's iteration order.
        Collections.sort(paramsNames, new Comparator<Object>() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareStrings((String) o1, (String) o2);
            }

            public int compareStrings(String s1, String s2) {
                return s1.codePointAt(0) - s2.codePointAt(0);
            }

        });

        // Joins 'name=value' pairs with '&' and no trailing separator: {b=2, a=1} gives 'a=1&b=2',
        // which NeteaseMusicUtils.sign turns into the result.
        StringBuffer paramBuffer = new StringBuffer();
        int i = 0;
        for (; i < paramsNames.size(); i++) {
            paramBuffer.append(paramsNames.get(i) + "=" + urlParams.get(paramsNames.get(i)));
            if (i != paramsNames.size() - 1) {
                paramBuffer.append("&");
            }
        }
        return NeteaseMusicUtils.sign(paramBuffer.toString());
    }

    private Map<String, String> buildRequestParams(String query, String path, Map<String, String> paramsMap, String requestId) {
        // Works on a copy, so the caller's map keeps its entries even though the copy is cleared
        // below.
        if (paramsMap == null) {
            paramsMap = new HashMap<String, String>();
        } else {
            paramsMap = new HashMap<String, String>(paramsMap);
        }
        try {
            String[] kvs;
            if (query != null) {
                kvs = query.split("&");
                for (String kv : kvs) {
                    // Each pair splits on '=': 'a=1' maps a to 1, a bare 'flag' maps to null, and
                    // for 'a=b=c' only 'b' is kept. Query keys overwrite parameters of the same
                    // name.
                    String[] parts = kv.split("=");
                    paramsMap.put(parts[0], parts.length > 1 ? parts[1] : null);
                }
            }
            JSONObject paramsJson = new JSONObject();
            for (String key : paramsMap.keySet()) {
                paramsJson.put(key, paramsMap.get(key));
            }

            // The serialized body carries the host cookies and the requestId under 'header'.
            JSONObject headerJson = new JSONObject();
            for (Cookie cookie : getHostCookies()) {
                headerJson.put(cookie.getName(), cookie.getValue());
            }
            headerJson.put("requestId", requestId);
            paramsJson.put("header", headerJson);
            // A caller can choose serialization per request by passing a boolean under the empty
            // key; when it is absent, the default is written in as a string and copied to
            // serialized.
            if (paramsJson.isNull("")) {
                paramsJson.put("", defaultSerialized + "");
                serialized = defaultSerialized;
            } else {
                serialized = paramsJson.getBoolean("");
            }
            // The outgoing body holds only one entry, params, built by serialdata from the path
            // and the whole JSON. If a JSONException fires earlier, the copy is returned as built
            // so far and serialized stays false.
            paramsMap.clear();
            paramsMap.put("params", NeteaseMusicUtils.serialdata(path, paramsJson.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

    @Override
    public String decodeBody(String charset) throws IOException {
        byte[] input = super.getResponseBytes();
        int statusCode = getStatusCode2();
        // Any status other than 200 throws; code defaults to 1.
        if (statusCode != 200) {
            int code = 1;
            // Integer division groups statuses by hundreds, so 400 and above, 8xx included, switch
            // proxy.
            if (statusCode / 100 >= 4) {
                ProxyUtils.autoChangeProxy();
            }
            // For 809 on a telecom carrier, 809 / 100 = 8, so the proxy switch above runs, then
            // the package status is updated and code becomes 7. Other 8xx give 6, and off that
            // carrier 8xx stays 1.
            if (statusCode / 100 == 8 && DataPackageManager.isTelecomCarrier()) {
                if (statusCode == 809) {
                    code = 7;
                    DataPackageManager.updateStatus(21, 0, null);
                } else {
                    code = 6;
                }
            }
            throw new ApiException(code, "status code error:" + statusCode);
        } else {
            String targetString;
            if (serialized) {
                // deserialdata works on input and returns how many leading bytes hold the text, or
                // a negative value on failure; only bytes 0 to end are decoded.
                int end = NeteaseMusicUtils.deserialdata(input);
                if (end < 0) {
                    throw new ApiException(1, "deserialdata fail");
                }
                targetString = new String(input, 0, end, charset);
            } else {
                // Unconverted requests get the whole body decoded.
                targetString = new String(input, charset);
            }
            return targetString;
        }
    }

    /**
     * Like execute but returns this for chaining; an IOException switches proxy before it is
     * rethrown.
     */
    public ApiRequest execute2() throws IOException {
        try {
            super.execute();
        } catch (IOException e) {
            ProxyUtils.autoChangeProxy();
            throw e;
        }
        return this;
    }

    /**
     * Reflects the store as of the last initCookies or reset, not later cookie changes.
     */
    public static String getCookieHeader() {
        return cookieHeader;
    }

    /**
     * Compares against the whole configured host, so a host with a port never matches.
     */
    public static boolean isNeteaseHost() {
        return "music.163.com".equals(host) || "igame.163.com".equals(host);
    }

    /**
     * Builds 'a=1;b=2' from cookies on domain or '.domain', with ';' only between pairs; the store
     * is read and left unchanged.
     */
    public static String removeHeader(String domain) {
        StringBuffer cookieStr = new StringBuffer();
        for (Cookie cookie : cookieStore.getCookies()) {
            if (cookie.getDomain().equals(domain) || cookie.getDomain().equals("." + domain)) {
                if (cookieStr.length() != 0) {
                    cookieStr.append(";");
                }
                cookieStr.append(cookie.getName()).append("=").append(cookie.getValue());
            }
        }
        return cookieStr.toString();
    }

    /**
     * 获取平台对应cookie
     */
    public static List<Cookie> getHostCookies() {
        // Returns a new list on each call, holding the cookies whose domain equals host or '.' +
        // host.
        List cookies = new ArrayList();
        for (Cookie cookie : cookieStore.getCookies()) {
            if (cookie.getDomain().equals(host) || cookie.getDomain().equals("." + host)) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
