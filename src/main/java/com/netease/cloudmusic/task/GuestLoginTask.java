/*
 * Makes sure a session exists. If ApiClient.hasCached returns false for the login parameters, or
 * anything throws, a guest identity is installed: a profile and account with id 0 and the
 * localized guest nickname are stored in SessionManager, and a MUSIC_A cookie for the API host is
 * added to the persistent cookie store. The task returns true in every case, so the callback only
 * runs with true.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.MusicApiException;
import com.netease.cloudmusic.meta.Account;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PersistentCookieStore;
import com.netease.mam.org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Date;

public class GuestLoginTask extends NeteaseAsyncTask<Void, Void, Boolean> {
    private LoginCallback callback;

    public GuestLoginTask(Context context, LoginCallback callback) {
        super(context, "");
        this.callback = callback;
    }

    @Override
    protected Boolean realDoInBackground(Void... params) {
        try {
            if (!ApiClient.getInstance().hasCached(NeteaseMusicUtils.getLoginParam())) {
                // Throwing into its own catch sends a false answer and an API exception down the
                // same guest setup path.
                throw new MusicApiException("");
            }
        } catch (Throwable e) {
            // 失败时创建临时用户
            Profile profile = new Profile();
            profile.setUserId(0L);
            profile.setNickname(NeteaseMusicApplication.getInstance().getResources().getString(R.string.guest));
            SessionManager sessionManager = SessionManager.getInstance();
            // The user id is stored under the USER_ID key as well as inside the profile.
            sessionManager.put(AppConstants.ConstantKeys.USER_ID, profile.getUserId());
            sessionManager.setProfile(profile);
            Account account = new Account();
            account.setId(0L);
            sessionManager.setAccount(account);

            // 设置一年有效的MUSIC_A cookie
            BasicClientCookie cookie = new BasicClientCookie(
                    "MUSIC_A",
                    String.valueOf(System.currentTimeMillis()));
            // 31536000000 ms is 365 × 24 × 3600 × 1000, so the cookie expires one 365-day year
            // from now.
            cookie.setExpiryDate(new Date(System.currentTimeMillis() + 31536000000l));
            cookie.setDomain(ApiRequest.host);
            cookie.setPath("/");
            PersistentCookieStore.getInstance().addCookie(cookie);
        }
        // No failure value is produced, so callers cannot tell a cached login from a guest
        // fallback by the result.
        return true;
    }

    @Override
    protected void realOnPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public interface LoginCallback {
        void onResult(boolean success);
    }
}
