/*
 * Keeps report-related user lists and timestamps in the private "anti_spam" preferences: a
 * whitelist of ids cached in a static set, a list of ignored ids read from and written to
 * preferences on each call, and two recommendation times. The app id and the default whitelist
 * depend on whether ApiRequest.host equals "prod.example".
 */
package com.netease.cloudmusic.module.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.api.ApiRequest;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class AntiSpam {

    /**
     * Picks between two fixed app ids by comparing ApiRequest.host with "prod.example";
     * isWhitelisted puts this id into its default set.
     */
    public static long getAppId() {
        if (ApiRequest.host.equals("prod.example")) {
            return 9003;
        }
        return 117876093;
    }

    /**
     * In-memory whitelist shared by all callers; setWhitelist and isWhitelisted both take its
     * lock, and an empty set means it still has to be loaded.
     */
    private static final HashSet<Long> whitelistIds = new HashSet<Long>();

    public static void setWhitelist(String whitelist) {
        if (TextUtils.isEmpty(whitelist)) {
            return;
        }
        SharedPreferences preferences = getPreferences();
        String originalWhitelist = preferences.getString("whitelist", "");
        // An unchanged string is skipped without touching the set, which isWhitelisted fills
        // lazily from the same stored string.
        if (originalWhitelist.equals(whitelist)) {
            return;
        }
        try {
            JSONArray whitelistJson = new JSONArray(whitelist);
            int size = whitelistJson.length();
            // The set is replaced under its lock; a non-numeric element throws after the clear,
            // leaving only the earlier ids in the set and the old string stored, since the save
            // below is skipped.
            synchronized (whitelistIds) {
                whitelistIds.clear();
                for (int i = 0; i < size; i++) {
                    whitelistIds.add(whitelistJson.getLong(i));
                }
            }
            preferences.edit().putString("whitelist", whitelist).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isWhitelisted(long uid) {
        synchronized (whitelistIds) {
            // An empty set triggers loading from the stored string; if that still leaves it empty
            // (nothing stored, "[]", or a parse error before any id), the built-in defaults are
            // added.
            if (whitelistIds.isEmpty()) {
                // init
                String whitelistStr = getPreferences().getString("whitelist", "");
                if (!TextUtils.isEmpty(whitelistStr)) {
                    try {
                        JSONArray whitelistJson = new JSONArray(whitelistStr);
                        int size = whitelistJson.length();
                        for (int i = 0; i < size; i++) {
                            whitelistIds.add(whitelistJson.getLong(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Defaults live only in memory and are never saved, so after each process start
                // they return until a non-empty whitelist is stored.
                if (whitelistIds.isEmpty()) {
                    // initialize white list, 初始化默认白名单
                    whitelistIds.add(getAppId());
                    if (!ApiRequest.host.equals("prod.example")) {
                        whitelistIds.add(164001L);
                        whitelistIds.add(826001L);
                        whitelistIds.add(1010028L);
                    } else {
                        whitelistIds.add(1L);
                        whitelistIds.add(2608402L);
                        whitelistIds.add(2082221L);
                        whitelistIds.add(11476701L);
                        whitelistIds.add(33634678L);
                        whitelistIds.add(32934875L);
                        whitelistIds.add(33753922L);
                        whitelistIds.add(16774105L);
                        whitelistIds.add(16482431L);
                    }
                }
            }
            return whitelistIds.contains(uid);
        }
    }

    public static void addIgnoredUser(long ignoredId) {
        try {
            SharedPreferences preferences = getPreferences();
            // Appends without a duplicate check, so one id can be stored several times; the key
            // "ignored_useres" has to match the one isIgnoredUser reads.
            JSONArray ignoredUsers = new JSONArray(preferences.getString("ignored_useres", "[]"));
            ignoredUsers.put(ignoredId);
            preferences.edit().putString("ignored_useres", ignoredUsers.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored array on every call and scans it in order; a parse error is printed and
     * the user counts as not ignored.
     */
    public static boolean isIgnoredUser(long uid) {
        try {
            SharedPreferences preferences = getPreferences();
            JSONArray ignoredUsers = new JSONArray(preferences.getString("ignored_useres", "[]"));
            int size = ignoredUsers.length();
            for (int i = 0; i < size; i++) {
                if (uid == ignoredUsers.getLong(i)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both times default to 0 when never stored: first the last recommend time, second the time
     * the hint was closed.
     */
    public static Pair<Long, Long> getRecommendTimes() {
        SharedPreferences preferences = getPreferences();
        return new Pair<Long, Long>(
            preferences.getLong("last_recommend_time", 0L),
            preferences.getLong("close_recommend_hint_time", 0L)
        );
    }

    public static void setRecommendTimes(long lastRecommendTime, long closeTime) {
        SharedPreferences.Editor editor = getPreferences().edit();

        editor.putLong("last_recommend_time", lastRecommendTime);

        // One editor carries both values, so apply writes them together, asynchronously.
        editor.putLong("close_recommend_hint_time", closeTime).apply();
    }

    private static SharedPreferences getPreferences() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("anti_spam", Context.MODE_PRIVATE);
    }

}
