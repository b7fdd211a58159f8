/*
 * Holds one linked account's token data (access and refresh tokens, expiry, user id, screen name,
 * avatar URL) together with the raw JSON string it was built from. The type field picks which
 * values syncJsonStr writes back into that JSON: type 2 updates expires_in and access_token, type
 * 3 also refresh_token, and any other type changes nothing. toJsonString saves only expireTime and
 * jsonStr, so token values set through the setters reach that output only after syncJsonStr has
 * run. getExpiresTime, getUserId and getDisplayName just forward to other getters.
 */
package com.netease.cloudmusic.module.binding;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthToken {
    private int type;
    private long expireTime;
    /**
     * Raw JSON text that syncJsonStr parses and rewrites; it has to hold a JSON object for that to
     * succeed.
     */
    private String jsonStr;
    private String accessToken;
    private String refreshToken;
    /**
     * Written into the JSON only by syncJsonStr; no getter returns it.
     */
    private long expiresIn;
    private String uid;
    private String screenName;
    private String avatarUrl;

    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    public long getExpireTime() {
        // Reports 300000 less than the stored value, so a stored 1,000,000 reads as 700,000;
        // toJsonString still writes the unreduced field.
        return this.expireTime - 300000;
    }

    /** The early expiry that getExpireTime reports. */
    public long getExpiresTime() {
        return getExpireTime();
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getUid() {
        return uid;
    }

    /** getUid under the name the login page calls. */
    public String getUserId() {
        return getUid();
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getDisplayName() {
        return getScreenName();
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void syncJsonStr() {
        // Skipped when accessToken is null or empty. A jsonStr that does not parse as a JSON
        // object raises JSONException, which is printed and leaves jsonStr unchanged.
        if (!TextUtils.isEmpty(accessToken)) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(jsonStr);
                // put overwrites only these keys, so any other keys already in jsonStr survive;
                // type 2 never writes refresh_token.
                if (this.type == 2) {
                    jsonObj.put("expires_in", expiresIn);
                    jsonObj.put("access_token", accessToken);
                    jsonStr = jsonObj.toString();
                } else if (this.type == 3) {
                    jsonObj.put("access_token", accessToken);
                    jsonObj.put("refresh_token", refreshToken);
                    jsonObj.put("expires_in", expiresIn);
                    jsonStr = jsonObj.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a two-key object from the raw expireTime and jsonStr; type, tokens and profile fields
     * are not written separately, only as far as they are inside jsonStr.
     */
    public String toJsonString() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("expireTime", expireTime);
            obj.put("jsonStr", jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
