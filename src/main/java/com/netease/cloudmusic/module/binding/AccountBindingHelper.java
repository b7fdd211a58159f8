package com.netease.cloudmusic.module.binding;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.NameValuePair;
import com.netease.mam.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpPost;
import com.netease.mam.org.apache.http.client.utils.URLEncodedUtils;
import com.netease.mam.org.apache.http.message.BasicNameValuePair;
import com.netease.mam.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's bound accounts, one token per type (1 phone, 2 Weibo, 3 Douban, 5 QQ, 10 WeChat,
 * 12 system account, ...), kept in the preferences {@value #PREFS} as OAuthToken.toJsonString();
 * the platform's own token reply (jsonStr) gives the token's fields. Also the share choices and the
 * share settings that go with the bindings.
 */
public class AccountBindingHelper {
    private static final String PREFS = "account_binding";
    private static final String TOKEN_PREFIX = "token_";
    private static final String SHARE_RECORD = "shareRecord";
    private static final String WEIXIN_APP_ID = "YOUR_WX_APP_ID";
    private static final String WEIXIN_APP_SECRET = "YOUR_WX_APP_SECRET";
    private static final String DOUBAN_API_KEY = "YOUR_DOUBAN_API_KEY";
    private static final String DOUBAN_SECRET = "YOUR_DOUBAN_SECRET";
    private static final String DOUBAN_REDIRECT_URL = "https://www.douban.com/";

    private static SharedPreferences prefs() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Fills a token from its stored form {expireTime, jsonStr}; null when it can't be read. */
    private static OAuthToken parseStored(int type, String stored) {
        try {
            JSONObject json = new JSONObject(stored);
            OAuthToken token = new OAuthToken();
            token.setType(type);
            token.setExpireTime(json.optLong("expireTime"));
            token.setJsonStr(json.optString("jsonStr", "{}"));
            fillFromJsonStr(token);
            return token;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads the platform's reply: the user is "uid" (Weibo), "openid" (WeChat, QQ) or "cellphone";
     * the shown name is "screen_name", "nickname" or the phone number.
     */
    private static void fillFromJsonStr(OAuthToken token) throws JSONException {
        JSONObject raw = new JSONObject(token.getJsonStr());
        token.setAccessToken(raw.optString("access_token", null));
        token.setRefreshToken(raw.optString("refresh_token", null));
        token.setExpiresIn(raw.optLong("expires_in"));
        token.setUid(firstOf(raw, "uid", "openid", "douban_user_id", "cellphone", "userId"));
        token.setScreenName(firstOf(raw, "screen_name", "nickname", "douban_user_name", "cellphone", "userName"));
        token.setAvatarUrl(firstOf(raw, "avatar_large", "headimgurl", "figureurl_qq_2", "avatarUrl"));
    }

    private static String firstOf(JSONObject json, String... names) {
        for (String name : names) {
            if (!json.isNull(name) && json.optString(name).length() > 0) {
                return json.optString(name);
            }
        }
        return null;
    }

    public static OAuthToken getBinding(int type) {
        return getToken(type);
    }

    public static OAuthToken getToken(int type) {
        String stored = prefs().getString(TOKEN_PREFIX + type, null);
        return stored != null ? parseStored(type, stored) : null;
    }

    public static HashMap<Integer, OAuthToken> getBindingMap() {
        HashMap<Integer, OAuthToken> tokens = new HashMap<Integer, OAuthToken>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if (entry.getKey().startsWith(TOKEN_PREFIX)) {
                int type = Integer.parseInt(entry.getKey().substring(TOKEN_PREFIX.length()));
                OAuthToken token = parseStored(type, String.valueOf(entry.getValue()));
                if (token != null) {
                    tokens.put(type, token);
                }
            }
        }
        return tokens;
    }

    public static void saveToken(OAuthToken token) {
        token.syncJsonStr();
        prefs().edit().putString(TOKEN_PREFIX + token.getType(), token.toJsonString()).apply();
    }

    /**
     * Replaces all bindings with the server's list: each {"type", "tokenJsonStr", "expiresIn"
     * (seconds, 0 for none), "refreshTime" (ms)}.
     */
    public static void saveTokensFromJson(JSONArray bindings) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(TOKEN_PREFIX)) {
                editor.remove(key);
            }
        }
        for (int i = 0; i < bindings.length(); i++) {
            JSONObject binding = bindings.optJSONObject(i);
            if (binding == null) {
                continue;
            }
            OAuthToken token = new OAuthToken();
            token.setType(binding.optInt("type"));
            token.setJsonStr(binding.optString("tokenJsonStr", "{}"));
            long expiresIn = binding.optLong("expiresIn");
            token.setExpireTime(expiresIn > 0 ? binding.optLong("refreshTime", System.currentTimeMillis()) + expiresIn * 1000 : Long.MAX_VALUE);
            editor.putString(TOKEN_PREFIX + token.getType(), token.toJsonString());
        }
        editor.apply();
    }

    /** The platform refused the token: it stays bound but counts as expired, so the user rebinds. */
    public static void invalidateToken(OAuthToken token) {
        token.setExpireTime(0);
        prefs().edit().putString(TOKEN_PREFIX + token.getType(), token.toJsonString()).apply();
    }

    public static void clearToken(OAuthToken token) {
        prefs().edit().remove(TOKEN_PREFIX + token.getType()).apply();
    }

    /**
     * Renews a Douban token with its refresh token: 1 renewed and saved, 2 refused (the token is
     * invalidated; other platforms' tokens can't be renewed), 3 the request failed.
     */
    public static int refreshToken(OAuthToken token, int type) {
        if (type != 3 || TextUtils.isEmpty(token.getRefreshToken())) {
            return 2;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", DOUBAN_API_KEY));
        params.add(new BasicNameValuePair("client_secret", DOUBAN_SECRET));
        params.add(new BasicNameValuePair("redirect_uri", DOUBAN_REDIRECT_URL));
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        params.add(new BasicNameValuePair("refresh_token", token.getRefreshToken()));
        try {
            HttpPost post = new HttpPost("https://www.douban.com/service/auth2/token");
            post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse response = HttpClientFactory.getHttpClient().execute(post);
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "utf-8"));
            if (json.isNull("access_token")) {
                invalidateToken(token);
                return 2;
            }
            token.setAccessToken(json.getString("access_token"));
            token.setRefreshToken(json.optString("refresh_token", token.getRefreshToken()));
            token.setExpiresIn(json.optLong("expires_in"));
            token.setExpireTime(System.currentTimeMillis() + json.optLong("expires_in") * 1000);
            saveToken(token);
            return 1;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return 3;
        }
    }

    /** Exchanges a WeChat authorization code for its token; returns WeChat's reply as it is. */
    public static String requestWeixinToken(String code) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appid", WEIXIN_APP_ID));
        params.add(new BasicNameValuePair("secret", WEIXIN_APP_SECRET));
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        HttpGet get = new HttpGet("https://api.weixin.qq.com/sns/oauth2/access_token?" + URLEncodedUtils.format(params, "utf-8"));
        return EntityUtils.toString(HttpClientFactory.getHttpClient().execute(get).getEntity(), "utf-8");
    }

    /** Tells Weibo friends that the user is here, with the Weibo binding, in the background. */
    public static void syncBoundTokens() {
        final OAuthToken token = getToken(2);
        if (token == null || token.getExpireTime() < System.currentTimeMillis()) {
            return;
        }
        final String text = NeteaseMusicApplication.getInstance().getString(R.string.shareBindToWeibo, ApiRequest.httpBase);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ShareApi.postWeiboStatus(text, token);
            }
        }, "syncBoundTokens").start();
    }

    /** The page on which the user authorizes the platform; the page reports back to the app's JS bridge. */
    public static String buildSnsAuthorizeUrl(int type, boolean isAmbiguousLogin) {
        return ApiRequest.httpBase + "/sns/authorize?snsType=" + type + "&clientType=android"
                + (isAmbiguousLogin ? "&forceLogin=true" : "");
    }

    /** A song's address outside the app, for share cards and DLNA renderers. */
    public static String buildOuterSongUrl(long songId) {
        return ApiRequest.httpBase + "/song/" + songId + ".wav";
    }

    /** No short-link service is offered here: the link is shared as it is. */
    public static String shortenUrl(String url) {
        return url;
    }

    public static String bundleToJsonString(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, String.valueOf(bundle.get(key)));
                } catch (JSONException e) {
                    // only null keys throw
                }
            }
        }
        return json.toString();
    }

    public static String[] toLoginParams(Bundle bundle) {
        return new String[]{bundleToJsonString(bundle)};
    }

    /** Asks the server for the points that a share to the platform earns, and shows them. */
    public static void shareAndShowPoints(final int type, final long resourceId, final String thirdId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int points = ApiClient.getInstance().getPlatformShareInfo(type, resourceId);
                LogWriter.logWithArgs("sharePoints", "type", type, "id", resourceId, "thirdId", thirdId, "points", points);
                if (points > 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackDialogs.showToastMessage(NeteaseMusicApplication.getInstance().getString(R.string.pointIncrease, points));
                        }
                    });
                }
            }
        }, "shareAndShowPoints").start();
    }

    public static void saveShareRecord(Collection<Integer> types) {
        prefs().edit().putString(SHARE_RECORD, TextUtils.join(",", types)).apply();
    }

    /** The platforms chosen for the last share, or null before the first. */
    public static HashSet<Integer> getShareRecord() {
        String record = prefs().getString(SHARE_RECORD, null);
        if (record == null) {
            return null;
        }
        HashSet<Integer> types = new HashSet<Integer>();
        for (String type : TextUtils.split(record, ",")) {
            types.add(Integer.parseInt(type));
        }
        return types;
    }

    /*
     * The share settings that the server gives when QQ or WeChat stop opening the app's links: a
     * tip to show instead, whether the share may go through the target app's own share screen
     * (the "hack"), and whether links may be added to the text.
     */

    public static String getQqBlockedTip() {
        return AppPreferences.getPreferences().getString("qqBlockedTip", "");
    }

    public static String getWeixinBlockedTip() {
        return AppPreferences.getPreferences().getString("weixinBlockedTip", "");
    }

    public static boolean canHackQq() {
        return AppPreferences.getPreferences().getBoolean("canHackQq", false);
    }

    public static boolean canHackWeixin() {
        return AppPreferences.getPreferences().getBoolean("canHackWeixin", false);
    }

    public static boolean canAppendUrl() {
        return AppPreferences.getPreferences().getBoolean("canAppendUrl", true);
    }
}
