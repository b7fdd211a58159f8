/*
 * Typed getters and setters over the shared "settings" preferences, plus feature flags and JSON
 * configs kept there. Each writer picks commit or apply through its immediate argument. The same
 * file also stores per-resource key strings under the decimal resource id. getResourceFlag and
 * getResourceKeys read these and fall back to built-in defaults when an entry is absent.
 */
package com.netease.cloudmusic.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.meta.virtual.ShareExciteInfo;
import com.netease.cloudmusic.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsPrefs {
    public static SharedPreferences getPreferences() {
        return PrefsUtils.getPreferences("settings");
    }

    public static int getInt2(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static String getString3(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static boolean getBoolean2(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    /**
     * immediate true uses commit, which blocks until the write is done; false uses apply, which
     * returns at once and writes in the background.
     */
    public static void putInt2(String key, int value, boolean immediate) {
        if (immediate) {
            getPreferences().edit().putInt(key, value).commit();
        } else {
            getPreferences().edit().putInt(key, value).apply();
        }
    }

    public static void putString2(String key, String value, boolean immediate) {
        if (immediate) {
            getPreferences().edit().putString(key, value).commit();
        } else {
            getPreferences().edit().putString(key, value).apply();
        }
    }

    public static void putBoolean2(String key, boolean value, boolean immediate) {
        if (immediate) {
            getPreferences().edit().putBoolean(key, value).commit();
        } else {
            getPreferences().edit().putBoolean(key, value).apply();
        }
    }

    public static void setVehicleFmVisible(boolean isVisible) {
        putBoolean2("vehicleFMVisiable", isVisible, true);
    }

    public static boolean isVehicleFmVisible() {
        // Defaults to visible when the flag has never been written.
        return getBoolean2("vehicleFMVisiable", true);
    }

    /**
     * The flag has three states: 0 (default or false), 1 (true) and 2 (null). Once 2 is stored it
     * never changes; for example, a call with null followed by one with true leaves 2.
     */
    public static void updateDisLikeDialogFlag(Boolean dislikeFlag) {
        int status = SettingsPrefs.getInt2("showDisLikeDialogFlag", 0);
        if (status != 2) {
            putInt2("showDisLikeDialogFlag", dislikeFlag == null ? 2 : (dislikeFlag ? 1 : 0), false);
        }
    }

    /**
     * Only state 1 can show the dialog, and only when AppPreferences.isFirstOpenAppOverOneDay()
     * also holds.
     */
    public static boolean shouldShowDisLikeDialog() {
        int status = SettingsPrefs.getInt2("showDisLikeDialogFlag", 0);
        if (status == 1) {
            return AppPreferences.isFirstOpenAppOverOneDay();
        } else {
            return false;
        }
    }

    public static void setPlaylistVoteConfig(String config) {
        // Blank or null input is stored as an empty string, which findPlaylistVoteConfig treats as
        // no config.
        if (StringUtils.isNotBlank(config)) {
            putString2("playlistVoteConfig", config, false);
        } else {
            putString2("playlistVoteConfig", "", false);
        }
    }

    public static JSONObject findPlaylistVoteConfig(long playlistId) {
        try {
            // The config is a JSON array of objects. The first object whose playlistId equals the
            // argument and whose btnText is not blank is returned; any parse error or missing
            // field ends in null.
            String config = getString3("playlistVoteConfig", "");
            if (StringUtils.isNotBlank(config)) {
                JSONArray array = new JSONArray(config);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.getLong("playlistId") == playlistId && StringUtils.isNotBlank(object.getString("btnText"))) {
                        return object;
                    }
                }
                return null;
            } else {
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isMusicianEnter() {
        // True only when the session user is a musician and the stored flag is also set.
        return SessionManager.getInstance().isMusicianUser() && getBoolean2("musicianEnter", false);
    }

    public static void setMusicianEnter(boolean enter) {
        putBoolean2("musicianEnter", enter, false);
    }

    public static void setStoreEnterTitle(String title) {
        putString2("storeEnterTitle", title, false);
    }

    public static String getStoreEnterTitle(String defaultEnterTitle) {
        // A stored blank title falls back to the default, just as a missing one does.
        String title = getString3("storeEnterTitle", defaultEnterTitle);
        return StringUtils.isNotBlank(title) ? title : defaultEnterTitle;
    }

    public static boolean isMusician() {
        return isMusicianEnter();
    }

    public static String decorateStoreTitle(String defaultEnterTitle) {
        return getStoreEnterTitle(defaultEnterTitle);
    }

    public static void setShareExcitementConfig(String content) {
        putString2("shareExcitementConfig", content, false);
    }

    public static ShareExciteInfo getShareExcitementConfig() {
        String config = getString3("shareExcitementConfig", "");
        // An empty or missing config returns null; otherwise fastjson binds the stored JSON to
        // ShareExciteInfo.
        return !TextUtils.isEmpty(config) ? JSON.parseObject(config, new TypeReference<ShareExciteInfo>() {
        }) : null;
    }

    // 本地存有key的资源和内置资源返回2，其余返回1
    public static int getResourceFlag(long resourceId) {
        int flag = 1;
        //先从本地查找
        if (getPreferences().contains("" + resourceId)) {
            flag = 2;
        } else {
            String host = ApiRequest.host;
            // Without a local entry, four built-in ids count as flagged. Which four depends on the
            // API host, and the two sets pair up one to one in getDefaultResourceKeys.
            if ("music.example".equals(host)) {
                if ((resourceId == 19723756l
                    || resourceId == 3779629l
                    || resourceId == 2884035l
                    || resourceId == 3778678l
                )) {
                    flag = 2;
                }
            } else {
                if ((resourceId == 319377026l
                    || resourceId == 319377027l
                    || resourceId == 319377029l
                    || resourceId == 319377028l
                )) {
                    flag = 2;
                }
            }
        }
        return flag;
    }

    public static String[] getResourceKeys(long resourceId) {
        String[] key = null;
        //先从本地获取key
        if (getPreferences().contains("" + resourceId)) {
            try {
                String keyStr = getPreferences().getString("" + resourceId, "");
                // The stored value is comma-separated, and anything but exactly three parts, or a
                // read failure, falls back to the defaults. Example: "a,b,c" gives {"a","b","c"},
                // while "a,b" uses getDefaultResourceKeys.
                key = keyStr.split(",");
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if (key == null || key.length != 3) {
                key = getDefaultResourceKeys(resourceId);
            }
        } else {
            key = getDefaultResourceKeys(resourceId);
        }
        return key;
    }

    private static String[] getDefaultResourceKeys(long resourceId) {
        String[] key = {"RESOURCE_KEY_0l","",""};
        // key[0] is the same for every id; ids outside the built-in pairs keep empty strings in
        // key[1] and key[2].
        key[0] = "RESOURCE_KEY_0";
        // Each branch covers one built-in id from each host's set, so paired resources on both
        // hosts share one key pair.
        if (resourceId == 19723756l || resourceId == 319377026l) {
            key[1] = "RESOURCE_KEY_A1";
            key[2] = "RESOURCE_KEY_A2";
        } else if (resourceId == 3779629l || resourceId == 319377027l) {
            key[1] = "RESOURCE_KEY_B1";
            key[2] = "RESOURCE_KEY_B2";
        } else if (resourceId == 2884035l || resourceId == 319377029l) {
            key[1] = "RESOURCE_KEY_C1";
            key[2] = "RESOURCE_KEY_C2";
        } else if (resourceId == 3778678l || resourceId == 319377028l) {
            key[1] = "RESOURCE_KEY_D1";
            key[2] = "RESOURCE_KEY_D2";
        }
        return key;
    }
}
