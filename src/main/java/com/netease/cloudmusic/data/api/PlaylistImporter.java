/*
 * Imports a user's playlists from one of three external music sources into their account, with the
 * app's API steering each step. importPlaylist picks a path by source number. For source 2 or 3,
 * the API describes a request (URL, method, parameters, headers); the client sends it to the
 * partner site and relays the gzip-compressed reply back to the API, repeating until progress
 * reads 100. For source 1, the client fetches pages with stored session cookies and posts each
 * page's HTML and headers to the API until every page is processed. Each round writes counts and
 * progress into the shared DXImportState stored in SessionManager under "importState" and
 * broadcasts progress locally. Code 507 marks the source as over its limit and ends the import
 * with true.
 */
package com.netease.cloudmusic.data.api;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.DXImportState;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PersistentCookieStore;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.NameValuePair;
import com.netease.mam.org.apache.http.client.CookieStore;
import com.netease.mam.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpPost;
import com.netease.mam.org.apache.http.client.methods.HttpUriRequest;
import com.netease.mam.org.apache.http.cookie.Cookie;
import com.netease.mam.org.apache.http.entity.ByteArrayEntity;
import com.netease.mam.org.apache.http.entity.StringEntity;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;
import com.netease.mam.org.apache.http.impl.cookie.BasicClientCookie;
import com.netease.mam.org.apache.http.message.BasicNameValuePair;
import com.netease.mam.org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every method works through the shared singletons (PersistentCookieStore,
 * SessionManager, LocalBroadcastManager), so several instances act on the same cookies and import
 * state.
 */
public class PlaylistImporter {

    public PlaylistImporter() {
    }

    // source: 1 = douban, 2 = xiami, 3 = duomi
    private String getSourceKey(int source) {
        String sourceKey;

        // Any source outside 1 to 3 throws an unchecked RuntimeException, which the IOException
        // and JSONException catches in fetchLoginUrl do not trap, so it reaches the caller.
        switch (source) {
            case 2:
                sourceKey = "";
                break;
            case 3:
                sourceKey = "";
                break;
            case 1:
                sourceKey = "";
                break;
            default:
                throw new RuntimeException("type error");
        }
        return sourceKey;
    }

    /**
     * Returns a three-element array [url, cookies or null, domains or null] on code 200, a
     * one-element array holding the server message for codes 507, 510, 512, 514 and 405, and null
     * for any other code or an IO or JSON error; callers tell the cases apart by null and by array
     * length.
     */
    public String[] fetchLoginUrl(int source) {
        String[] result = null;
        try {
            ApiRequest request = new ApiRequest(String.format("playlist/import/%s/loginUrl", getSourceKey(source)));
            String response = request.execute2().getResponseString();
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("code") == 200) {
                // Optional fields that are absent or JSON null become Java null rather than
                // throwing; "url" is required, and its absence sends control to the JSONException
                // catch, which yields null.
                result = new String[]{
                        jsonObject.getString("url"),
                        jsonObject.isNull("cookies") ? null : jsonObject.getString("cookies"),
                        jsonObject.isNull("domains") ? null : jsonObject.getString("domains")};
            } else {
                int code = jsonObject.getInt("code");
                if (code == 507
                        || code == 510
                        || code == 512
                        || code == 514
                        || code == 405) {
                    result = new String[] { jsonObject.getString("message") };
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the progress value as the "data" extra; the cast needs a Serializable object such as
     * the Integer the callers pass, and any other object would throw ClassCastException here.
     */
    private void broadcastProgress(String message, int source, Object progress) {
        Intent intent = new Intent("com.netease.cloudmusic.action..IMPORT_PROGRESS_CHANGED");
        intent.putExtra("action", message);
        intent.putExtra("data", (Serializable) progress);
        intent.putExtra("type", source);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance());
        lbm.sendBroadcast(intent);
    }

    /**
     * Parses a "name=value;name=value" string into the shared persistent cookie store. For
     * example, "sid=abc; uid=7" yields the cookies "sid" and " uid", since nothing is trimmed. An
     * entry that does not split into exactly two parts, such as a blank entry or a value
     * containing '=', is dropped.
     */
    private void addCookies(String cookiesString, int source) {
        CookieStore cookieStore = PersistentCookieStore.getInstance();
        String[] cookies = cookiesString.split(";");
        for (int i = 0; i < cookies.length; i++) {
            String[] cookie = cookies[i].split("=");
            if (cookie.length == 2) {
                BasicClientCookie clientCookie = new BasicClientCookie(cookie[0], cookie[1]);
                // Only sources 2 and 1 get a domain; a cookie added for any other source keeps no
                // domain.
                if (source == 2) {
                    clientCookie.setDomain(".xiami.com");
                } else if (source == 1) {
                    clientCookie.setDomain(".douban.fm");
                }
                cookieStore.addCookie(clientCookie);
            }
        }
    }

    /**
     * Sets the generic import-failed text as the fail reason, and does nothing when no import
     * state is stored in the session.
     */
    private void reportFailure() {
        DXImportState state = (DXImportState) SessionManager.getInstance().get("importState");
        if (state != null) {
            state.setFailReaon(NeteaseMusicApplication.getInstance().getString(R.string.DXImportPlayListFailed));
        }
    }

    /**
     * Keeps key/value pairs in list order, so query strings, form bodies and headers go out in the
     * order parseParams produced them.
     */
    private static class KeyValue {
        private String key;
        private String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + " " + value;
        }
    }

    /**
     * With paramItems given, picks exactly those keys from params in that order. With paramItems
     * null, it uses every name in params, and returns an empty list when params has none. A listed
     * key missing from params throws inside the loop; that one item is skipped and the rest are
     * kept.
     */
    private List<KeyValue> parseParams(JSONObject params, JSONArray paramItems) {
        List<KeyValue> pairs = new ArrayList<>();
        if (paramItems == null) {
            paramItems = params.names();
            if (paramItems == null) return pairs;
        }

        for (int i = 0; i < paramItems.length(); i++) {
            try {
                String key = paramItems.getString(i);
                String value = params.getString(key);
                  pairs.add(new KeyValue(key, value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pairs;
    }

    /**
     * Collects the "addedPlaylistIds" array as Longs and broadcasts it only when it is non-empty.
     * An element that is not a number throws JSONException, which propagates to the import
     * method's catch and ends the import as a failure.
     */
    private void broadcastAddedPlaylistIds(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("addedPlaylistIds")) {
            ArrayList<Long> addedPlaylistIds = new ArrayList<>();
            JSONArray ids = jsonObject.getJSONArray("addedPlaylistIds");
            int length = ids.length();
            for (int j = 0; j < length; j++) {
                addedPlaylistIds.add(ids.getLong(j));
            }
            if (addedPlaylistIds.size() > 0) {
                Intent intent = new Intent("com.netease.cloudmusic.action.TRANSIT_IMPORT_PLAYLIST_ID");
                intent.putExtra("importedPlaylistIds", addedPlaylistIds);
                LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Source 2 or 3 uses the username and password arguments, and source 1 uses only the cookies
     * argument. An unknown source returns false here instead of reaching getSourceKey's exception.
     */
    public boolean importPlaylist(int source, String xiamiUsername, String passwordMD5, String cookies) {
        switch (source) {
            case 2:
            case 3:
                return importFromXiamiOrDuomi(source, xiamiUsername, passwordMD5);
            case 1:
                return importFromDouban(cookies);
            default:
                return false;
        }
    }

    /**
     * Runs in two phases. A start POST to the API returns the first partner request and the
     * initial counts. Then each loop round sends the described request to the partner, posts the
     * gzip-compressed reply to the same API path, and takes the next request description from the
     * answer.
     */
    public boolean importFromXiamiOrDuomi(int source, String xiamiUsername, String passwordMD5) {
        try {
            // start import
            DefaultHttpClient httpclient = HttpClientFactory.createClient();
            // This client shares the persistent cookie store, so the start call and every later
            // relay POST carry the same API session cookies. Partner requests use a separate
            // client created before the loop.
            CookieStore persistentCookieStore = PersistentCookieStore.getInstance();
            httpclient.setCookieStore(persistentCookieStore);
            String startUrl = "playlist/";
            if (source == 2) {
                startUrl = startUrl + "importFromXiami";
            } else {
                startUrl = startUrl + "importFromDuomi";
            }

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // The username field name depends on the source, and only source 3 sends a password
            // field in the start form.
            nvps.add(new BasicNameValuePair(source == 2?"xiamiUsername":"duomiUsername", xiamiUsername));
            if (source == 3) {
                nvps.add(new BasicNameValuePair("passwordMD5", NeteaseMusicUtils.md5(passwordMD5)));
            }
            HttpPost httpPost = new HttpPost(ApiRequest.httpsApiBase + startUrl);
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            String response = EntityUtils.toString(httpclient.execute(httpPost).getEntity());

            JSONObject jsonObject = new JSONObject(response);
            // For source 2, the server's parameter template has each "{0}" replaced by the md5 of
            // the password argument. Source 3 starts with no items, because its password was sent
            // in the start form.
            String itemsString = source==2 ? jsonObject.getString("params").replace("{0}", NeteaseMusicUtils.md5(passwordMD5)) : "{}";
            JSONObject items = new JSONObject(itemsString);
            JSONObject headers = new JSONObject();
            JSONArray paramKeys = null;
            // With no "paramKeys", parseParams falls back to every name in the items object.
            if (!jsonObject.isNull("paramKeys")) {
                paramKeys = jsonObject.getJSONArray("paramKeys");
            }

            // These fields are read before the code check, so a start reply that lacks any of them
            // ends in the JSONException catch and reportFailure, even when its code already
            // signals an error.
            int addedPlayListNum = jsonObject.getInt("addedPlaylists");
            int maxPlayListCount = jsonObject.getInt("maxPlaylistCount");
            int progress = jsonObject.getInt("progress");
            String requestUrl = jsonObject.getString("requestUrl");
            String method = jsonObject.getString("httpMethod");
            if (!jsonObject.isNull("headers")) {
                String headersString = jsonObject.getString("headers");
                headers = new JSONObject(headersString);
            }

            DXImportState state = (DXImportState) SessionManager.getInstance().get("importState");
            // Without a session import state the method returns false and records no reason.
            if (state == null) return false;

            if (source == 3) {
                state.setDuomiAddedPlayListNum(addedPlayListNum);
                state.setDuomiMaxPlayListCount(maxPlayListCount);
                state.setDuomiProgress(progress);
            } else {
                state.setXiamiAddedPlayListNum(addedPlayListNum);
                state.setXiamiMaxPlayListCount(maxPlayListCount);
                state.setXiamiProgress(progress);
            }

            // Only 200 goes on to the loop. A 502 flags the form data as illegal, and every other
            // code returns false without setting a fail reason.
            if (!(jsonObject.getInt("code") == 200) && !(jsonObject.getInt("code") == 507)) {
                if (jsonObject.getInt("code") == 502) {
                    state.setFormDataIllegal(true);
                }
                return false;
            }
            // Code 507 stops the import early but counts as success, with the source's
            // exceed-limit flag set.
            if (jsonObject.getInt("code") == 507) {
                if (source == 3) {
                    state.setDuomiExceedLimit(true);
                } else {
                    state.setXiamiExceedLimit(true);
                }
                return true;
            }

            // loop iteration
            DefaultHttpClient client = HttpClientFactory.createDefaultClient();
            // The loop ends only when progress equals exactly 100, when a reply code is neither
            // 200 nor 507, or when a guard below fails. A reply of 507 returns true and any other
            // non-200 code returns false.
            while (progress != 100) { // iterate to 100%
                // The guards run once per round, so an interrupt, a lost network or a blank URL
                // takes effect before the next partner request is sent.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                if (NeteaseMusicUtils.isNetworkUnavailable()) {
                    return false;
                }

                if (StringUtils.isBlank(requestUrl)) {
                    return false;
                }

                // The broadcast comes before the request, so listeners see the progress of the
                // previous round; the final 100 is sent after the loop.
                broadcastProgress("", source, progress);
                HttpUriRequest req = null;

                // Re-parsed every round because items and paramKeys may be replaced by the latest
                // reply.
                List<KeyValue> itemsList = parseParams(items, paramKeys);
                // Only parameter values are URL-encoded, not keys. For example, items a=1 and b="x
                // y" give requestUrl?a=1&b=x+y, and the trailing '&' is trimmed off.
                if ("GET".equals(method)) {
                    String getUrl = requestUrl;
                    if (itemsList.size() != 0) {
                        getUrl += "?";
                        for (KeyValue keyValue : itemsList) {
                            getUrl += keyValue.getKey() + "=" + URLEncoder.encode(keyValue.getValue(), "UTF-8") + "&";
                        }
                    }
                    if (getUrl.endsWith("&")) {
                        getUrl = getUrl.substring(0, getUrl.length() - 1);
                    }

                    req = new HttpGet(getUrl);
                } else if (HttpPost.METHOD_NAME.equals(method)) {
                    // With parameters, POST sends a UTF-8 form body. Without any, it sends the raw
                    // "requestData" string from the most recent API reply, and a missing field
                    // throws JSONException.
                    req = new HttpPost(requestUrl);
                    if (itemsList.size() > 0) {
                        nvps = new ArrayList<NameValuePair>();
                        for (KeyValue keyValue : itemsList) {
                            nvps.add(new BasicNameValuePair(keyValue.getKey(), keyValue.getValue()));
                        }
                        ((HttpPost) req).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                    } else {
                        StringEntity stringEntity = new StringEntity(jsonObject.getString("requestData"), "UTF-8");
                        ((HttpPost) req).setEntity(stringEntity);
                    }
                }

                // Headers come from the latest reply that carried a "headers" field; replies
                // without one keep the previous set.
                List<KeyValue> headersList = parseParams(headers, null);
                for (KeyValue kv : headersList) {
                    req.addHeader(kv.getKey(), kv.getValue());
                }

                HttpResponse partnerResponse = client.execute(req);
                Header header = partnerResponse.getFirstHeader("Content-Encoding");
                // the partner's response is forwarded gzip-compressed
                byte[] zlibContents;
                // A body the partner already gzipped is forwarded unchanged, and any other body is
                // compressed here, so both branches pass gzip bytes to the relay POST.
                if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
                    zlibContents = EntityUtils.toByteArray(partnerResponse.getEntity());
                } else {
                    zlibContents = gzipCompress(EntityUtils.toByteArray(partnerResponse.getEntity()));
                }

                // The relay goes to the same start path with "?gzip=true" through the
                // cookie-sharing client, so the API can tie this page to the session that started
                // the import.
                HttpPost httpPost2 = new HttpPost(ApiRequest.httpsApiBase + startUrl + "?gzip=true");
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(zlibContents);
                httpPost2.setEntity(byteArrayEntity);
                String response2 = EntityUtils.toString(httpclient.execute(httpPost2).getEntity());
                jsonObject = new JSONObject(response2);

                // "progress" is required in every relay reply; the other fields are optional and
                // keep their previous values when absent or null.
                progress = jsonObject.getInt("progress");
                if (!jsonObject.isNull("params")) {
                    String itemString = jsonObject.getString("params");
                    items = new JSONObject(itemString);
                }
                paramKeys = jsonObject.isNull("paramKeys") ? paramKeys : jsonObject.getJSONArray("paramKeys");

                addedPlayListNum = jsonObject.isNull("addedPlaylists") ? addedPlayListNum : jsonObject.getInt("addedPlaylists");
                maxPlayListCount = jsonObject.isNull("maxPlaylistCount") ? maxPlayListCount : jsonObject.getInt("maxPlaylistCount");
                requestUrl = jsonObject.isNull("requestUrl") ? requestUrl : jsonObject.getString("requestUrl");
                method = jsonObject.isNull("httpMethod") ? method : jsonObject.getString("httpMethod");
                if (!jsonObject.isNull("headers")) {
                    String headersString = jsonObject.getString("headers");
                    headers = new JSONObject(headersString);
                }

                // Added ids are broadcast before the code check, so ids carried by a failing reply
                // are still announced.
                broadcastAddedPlaylistIds(jsonObject);

                if (source == 3) {
                    state.setDuomiAddedPlayListNum(addedPlayListNum);
                    state.setDuomiMaxPlayListCount(maxPlayListCount);
                    state.setDuomiProgress(progress);
                } else {
                    state.setXiamiAddedPlayListNum(addedPlayListNum);
                    state.setXiamiMaxPlayListCount(maxPlayListCount);
                    state.setXiamiProgress(progress);
                }

                // Unlike the start phase, a loop failure records a reason: the form-data-illegal
                // text for 502 and the generic failure text otherwise.
                if (!(jsonObject.getInt("code") == 200) && !(jsonObject.getInt("code") == 507)) {
                    if (jsonObject.getInt("code") == 502) {
                        state.setFormDataIllegal(true);
                        state.setFailReaon(NeteaseMusicApplication.getInstance().getString(R.string.formDataIllegal));
                    } else {
                        state.setFailReaon(NeteaseMusicApplication.getInstance().getString(R.string.DXImportPlayListFailed));
                    }
                    return false;
                }
                if (jsonObject.getInt("code") == 507) {
                    if (source == 3) {
                        state.setDuomiExceedLimit(true);
                    } else {
                        state.setXiamiExceedLimit(true);
                    }
                    return true;
                }
            }
            broadcastProgress("", source, 100);
            return true;
        } catch (IOException e) {
            reportFailure();
            e.printStackTrace();
        } catch (JSONException e) {
            reportFailure();
            e.printStackTrace();
        } catch (ApiException e) {
            reportFailure();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The cookies argument acts as a domain filter: a stored cookie is sent when its domain occurs
     * anywhere in that string. For example, with "a.example.com", a cookie for ".example.com"
     * matches because the text contains that substring.
     */
    public boolean importFromDouban(String cookies) {
        // Read before the try so the catch blocks can set a reason; each of them checks for null
        // first.
        DXImportState state = (DXImportState) SessionManager.getInstance().get("importState");
        try {

            // import start
            String startUrl = String.format("playlist/import/%s/start", getSourceKey(1));
            String parseHtmlPath = String.format("playlist/import/%s/html", getSourceKey(1));

            List<String> cookiesList = new ArrayList<String>();
            CookieStore persistentCookieStore = PersistentCookieStore.getInstance();
            List<Cookie> storedCookies = persistentCookieStore.getCookies();
            for (Cookie cookie : storedCookies) {
                if (cookies.contains(cookie.getDomain())) {
                    cookiesList.add(cookie.getName() + "=" + cookie.getValue());
                }
            }
            Map<String, String> params = new HashMap<>();
            // The matching cookies go to the start call as one "cookies" parameter, joined as
            // "name=value;name=value".
            params.put("cookies", StringUtils.join(cookiesList, ";"));
            ApiRequest request = new ApiRequest(startUrl, params, "GET");
            String response = request.execute2().getResponseString();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject headers = null;

            // Every one of these fields is required in the start reply. A missing one throws
            // JSONException, which sets the generic failure reason.
            int totalPages = jsonObject.getInt("totalPages");
            int processedPages = jsonObject.getInt("processedPages");
            String url = jsonObject.getString("url");
            int addedPlayListNum = jsonObject.getInt("addedPlaylists");
            int maxPlayListCount = jsonObject.getInt("maxPlaylistCount");
            int progress = jsonObject.getInt("progress");
            long delay = jsonObject.getLong("delay");
            // Cookies returned by the API are added to the persistent store under the source-1
            // domain, and the partner client created below shares that store, so later page
            // fetches send them.
            if (!jsonObject.isNull("cookies")) {
                String cookiesString = jsonObject.getString("cookies");
                addCookies(cookiesString, 1);
            }
            String userAgent = null;
            if (!jsonObject.isNull("userAgent")) {
                userAgent = jsonObject.getString("userAgent");
            }
            String referer = null;
            if (!jsonObject.isNull("referer")) {
                referer = jsonObject.getString("referer");
            }

            // The start request has already been made when a missing session state makes this
            // return false.
            if (state == null) return false;
            state.setDoubanAddedPlayListNum(addedPlayListNum);
            state.setDoubanMaxPlayListCount(maxPlayListCount);
            state.setDoubanProgress(progress);

            // Any code other than 200 or 507 returns false here without setting a fail reason.
            if (!(jsonObject.getInt("code") == 200) && !(jsonObject.getInt("code") == 507)) {
                return false;
            }
            if (jsonObject.getInt("code") == 507) {
                state.setDoubanExceedLimit(true);
                return true;
            }

            // loop iteration
            DefaultHttpClient client = HttpClientFactory.createDefaultClient();
            client.setCookieStore(persistentCookieStore);
            // The page counts come from the server and are replaced each round, so the loop ends
            // when processedPages reaches totalPages, or earlier on a guard, a 507 reply or a
            // failing code.
            while (processedPages < totalPages) { // iterate to 100%
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                if (NeteaseMusicUtils.isNetworkUnavailable()) {
                    return false;
                }

                if (StringUtils.isBlank(url)) {
                    return false;
                }

                broadcastProgress("", 1, progress);
                HttpUriRequest req = null;
                try {
                    // Waits the server-given delay in milliseconds before each page fetch. An
                    // interrupt during the wait restores the thread's interrupted flag and returns
                    // false, so the caller can still see the interrupt.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return false;
                }
                req = new HttpGet(url);
                // The first fetch sends no extra headers, because headers starts as null; later
                // rounds use the headers from the previous reply.
                if (headers != null) {
                    Iterator<String> iterator = headers.keys();
                    while(iterator.hasNext()) {
                        String next = iterator.next();
                        ((HttpGet) req).addHeader(next, headers.getString(next));
                    }
                }

                HttpResponse partnerResponse = client.execute(req);
                JSONObject partnerHeaders = new JSONObject();
                Header[] allHeaders = partnerResponse.getAllHeaders();
                // Repeated header names are merged with commas; for example, two Set-Cookie
                // headers "a=1" and "b=2" are sent as "a=1,b=2".
                for (Header header : allHeaders) {
                    if (!partnerHeaders.isNull(header.getName())) {
                        partnerHeaders.put(header.getName(), partnerHeaders.get(header.getName()) + "," + header.getValue());
                    } else {
                        partnerHeaders.put(header.getName(), header.getValue());
                    }
                }

                String content = EntityUtils.toString(partnerResponse.getEntity());
                // The same map is reused, so the "cookies" parameter from the start call is
                // dropped and only content and headers are posted.
                params.clear();
                params.put("content", content);
                params.put("headers", partnerHeaders.toString());

                ApiRequest apiRequest = new ApiRequest(ApiRequest.httpsApiBase + parseHtmlPath, params, "POST", true);
                String response2 = apiRequest.execute2().getResponseString();
                jsonObject = new JSONObject(response2);
                // Unlike the other import path, every field is required in each reply, and a
                // missing one ends the import through the JSONException catch.
                totalPages = jsonObject.getInt("totalPages");
                processedPages = jsonObject.getInt("processedPages");
                url = jsonObject.getString("url");
                addedPlayListNum = jsonObject.getInt("addedPlaylists");
                maxPlayListCount = jsonObject.getInt("maxPlaylistCount");
                progress = jsonObject.getInt("progress");
                delay = jsonObject.getLong("delay");
                if (!jsonObject.isNull("cookies")) {
                    String cookiesString = jsonObject.getString("cookies");
                    addCookies(cookiesString, 1);
                }
                // Headers are cleared when the reply has none, so the next fetch sends no extra
                // headers.
                if (!jsonObject.isNull("headers")) {
                    headers = jsonObject.getJSONObject("headers");
                } else {
                    headers = null;
                }

                broadcastAddedPlaylistIds(jsonObject);

                state.setDoubanAddedPlayListNum(addedPlayListNum);
                state.setDoubanMaxPlayListCount(maxPlayListCount);
                state.setDoubanProgress(progress);

                // A failing code in the loop records the generic failure reason before returning
                // false.
                if (!(jsonObject.getInt("code") == 200) && !(jsonObject.getInt("code") == 507)) {
                    state.setFailReaon(NeteaseMusicApplication.getInstance().getString(R.string.DXImportPlayListFailed));
                    return false;
                }
                if (jsonObject.getInt("code") == 507) {
                    state.setDoubanExceedLimit(true);
                    return true;
                }
            }
            broadcastProgress("", 1, 100);
            return true;
        } catch (IOException e) {
            if (state != null) {
                state.setFailReaon(NeteaseMusicApplication.getInstance().getString(R.string.DXImportPlayListNetworkFailed));
            }
            e.printStackTrace();
        } catch (JSONException e) {
            if (state != null) {
                state.setFailReaon(NeteaseMusicApplication.getInstance().getString(R.string.DXImportPlayListFailed));
            }
            e.printStackTrace();
        } catch (ApiException e) {
            if (state != null) {
                state.setFailReaon(NeteaseMusicApplication.getInstance().getString(R.string.DXImportPlayListFailed));
            }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the gzip-compressed form of data, or null after any exception. finish() writes the
     * gzip trailer before toByteArray() reads the buffer, so the returned bytes form a complete
     * gzip stream.
     */
    public static byte[] gzipCompress(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.finish();
            gzip.close();
            data = out.toByteArray();
            out.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
