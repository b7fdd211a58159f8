/*
 * Wraps every call on a proxied API object so that each call runs three steps in order: an
 * anonymous-session check, a wifi-only check, and then the reflective call to the target. The
 * anonymous check runs under a lock on HttpClientFactory.class and casts the target to
 * MusicRepository. Methods annotated with CachedMethod are exempt from the wifi-only block. When
 * the target throws a JSONException it is remapped to ApiException(1), an IOException to
 * ApiException(2), and any other cause is rethrown unwrapped.
 */
package com.netease.cloudmusic.utils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.annotation.CachedMethod;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.module.account.AccountStateManager;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.session.SessionManager;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;

public class ApiInvocationHandler implements InvocationHandler {
    /**
     * The object every proxied call is forwarded to; it must also be a MusicRepository, because
     * invoke casts it to one.
     */
    Object target = null;

    public ApiInvocationHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        {
            // Holding the HttpClientFactory class monitor lets only one thread at a time run this
            // check and the login side effects below.
            synchronized (HttpClientFactory.class) {
                // Applies only when MUSIC_U is absent, MUSIC_A is present and the session user id
                // is 0; otherwise the call goes straight on.
                if (!NeteaseMusicUtils.hasCookie("MUSIC_U") && NeteaseMusicUtils.hasCookie("MUSIC_A")
                        && SessionManager.getInstance().getUserId() == 0) {//now anonymous
                    // This runs on every proxied call while the conditions hold, so the side
                    // effects repeat each time, and a miss aborts the call before the target is
                    // reached.
                    if (((MusicRepository) target).hasCached(NeteaseMusicUtils.getAnonymousToken())) {
                        PushService.startStarMusicRefresh(true);
                        AccountStateManager.getInstance().onAnonymousLogin();
                        NeteaseMusicApplication.getInstance().notifyCrashUserIdChanged();
                    } else {
                        throw new ApiException(1);
                    }
                }
            }
        }

        // Only methods without CachedMethod are blocked when the wifi-only restriction is active.
        if (!m.isAnnotationPresent(CachedMethod.class)
                && NeteaseMusicUtils.isWifiOnlyRestricted()) {
            throw new LogException("wifi connect only");
        }
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof JSONException) {
                e.printStackTrace();
                throw new ApiException(1);
            } else if (e.getCause() instanceof IOException) {
                e.printStackTrace();
                throw new ApiException(2);
            } else {
                // Throwing the cause rather than the wrapper lets callers catch the target's own
                // exception types.
                throw e.getCause();
            }
        }
    }
}
