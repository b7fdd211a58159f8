/*
 * Fetches version information from a url with ApiRequest. When the JSON reply has code 200, it
 * stores the update fields in the given SharedPreferences and reports RESULT_OK to the callback.
 * Any other code, a missing required field or any exception reports RESULT_FAILED and stores no
 * key.
 */
package com.netease.cloudmusic.module.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import org.json.JSONObject;

public class VersionCheckTask extends NeteaseAsyncTask {
    public static int RESULT_OK = 1;
    public static int RESULT_FAILED = 0;
    private String url = "";
    private SharedPreferences prefs;

    public interface VersionCheckCallback {
        void onResult(int result);
    }

    @Override
    protected void onResult(Object result) {
        reportResult((Integer) result);
    }

    @Override
    protected Object runInBackground(Object[] params) {
        return checkVersion((Void[]) params);
    }

    private VersionCheckCallback callback;

    private VersionCheckTask(boolean showProgressDialog, Context context, String url, SharedPreferences prefs, VersionCheckCallback callback) {
        super(context, "", showProgressDialog);
        this.callback = callback;
        this.prefs = prefs;
        this.url = url;
    }

    /**
     * A silent update runs without the progress dialog; any other check shows it.
     */
    public static VersionCheckTask create(boolean isSilentUpdate, Context context, String url, SharedPreferences prefs, VersionCheckCallback callback) {
        return new VersionCheckTask(!isSilentUpdate, context, url, prefs, callback);
    }

    protected Integer checkVersion(Void... voids) {
        try {
            ApiRequest apiRequest = new ApiRequest(url);
            String resp = apiRequest.execute2().getResponseString();
            JSONObject jobj = new JSONObject(resp);
            if (jobj.getInt("code") == 200) {
                // updateContent and versionName are read with getString, so a reply missing either
                // throws before commit and no key is stored. The other keys fall back to defaults:
                // forceUpdate false, versionCode 0, an empty title when updateTitle is absent or
                // null, the latest download url, and an empty md5, for which ApkDownloadTask skips
                // the hash check.
                prefs.edit().putBoolean("forceUpdate", jobj.optBoolean("forceUpdate", false))
                        .putInt("versionCode", jobj.optInt("versionCode", 0))
                        .putString("updateContent", jobj.getString("updateContent"))
                        .putString("updateTitle", jobj.isNull("updateTitle") ? "" : jobj.getString("updateTitle"))
                        .putString("versionName", jobj.getString("versionName"))
                        .putString("updateUrl", jobj.optString("updateUrl", UpdateUrls.getLatestDownloadUrl()))
                        .putString("md5", jobj.optString("md5", ""))
                        .commit();
                return RESULT_OK;
            }
        } catch (Exception e) {
        }
        // Reached for a non-200 code and for every exception caught above.
        return RESULT_FAILED;
    }

    protected void reportResult(Integer result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
