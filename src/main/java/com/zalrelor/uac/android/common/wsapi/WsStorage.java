package com.zalrelor.uac.android.common.wsapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalrelor.uac.android.common.store.TktEntity;
import com.zalrelor.uac.android.common.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account signed in on this device for each app id, kept in the SDK's preferences as the
 * ticket's JSON form.
 */
public class WsStorage {
    private static final String DEFAULT_NAME = "uac_ws_storage";
    private static WsStorage instance = null;

    private final SharedPreferences prefs;
    private final String defaultAppId;

    private WsStorage(Context context, String name, String defaultAppId) {
        this.prefs = context.getSharedPreferences(StringUtils.isEmpty(name) ? DEFAULT_NAME : name, Context.MODE_PRIVATE);
        this.defaultAppId = defaultAppId != null ? defaultAppId : "";
    }

    /**
     * name is the preferences file (null for the SDK's own) and defaultAppId the app id used
     * when a call gives none. Only the first call's values are kept.
     */
    public static synchronized WsStorage getInstance(Context context, String name, String defaultAppId) {
        if (instance == null) {
            instance = new WsStorage(context.getApplicationContext(), name, defaultAppId);
        }
        return instance;
    }

    private String key(String appId) {
        return "account." + (StringUtils.isEmpty(appId) ? defaultAppId : appId);
    }

    public synchronized void saveAccount(String appId, TktEntity entity) {
        prefs.edit().putString(key(appId), entity.toString()).commit();
    }

    /** The stored account as uid, tkt, username, loginsource and inputaccount; null if none. */
    public synchronized Bundle getAccount(String appId) {
        String stored = prefs.getString(key(appId), null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Bundle account = new Bundle();
            for (String name : new String[]{"uid", "tkt", "username", "loginsource", "inputaccount"}) {
                account.putString(name, json.optString(name, null));
            }
            return account;
        } catch (JSONException e) {
            prefs.edit().remove(key(appId)).commit();
            return null;
        }
    }
}
