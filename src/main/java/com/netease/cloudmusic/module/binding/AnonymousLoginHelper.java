package com.netease.cloudmusic.module.binding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Weibo authorization through the Weibo app's single sign-on screen, which answers with the
 * token in its result (request code {@value #REQUEST_CODE}). Without the Weibo app the caller is
 * asked, through AuthBindRequestListener, to authorize on the web instead.
 */
public class AnonymousLoginHelper {
    public static final int REQUEST_CODE = 32973;
    static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    static final String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String WEIBO_SSO_ACTIVITY = "com.sina.weibo.SSOActivity";

    /** A listener overrides onBindRequest, or onRequestBind or onWebAuthRequired as some pages name it. */
    public interface AuthBindRequestListener {
        default void onBindRequest() {
            onRequestBind();
        }

        default void onRequestBind() {
            onWebAuthRequired();
        }

        default void onWebAuthRequired() {
        }
    }

    /** A listener overrides onComplete or onSuccess, and onError or onFailure, as its page names them. */
    public interface AuthResultListener {
        default void onComplete(Bundle result) {
            onSuccess(result);
        }

        default void onSuccess(Bundle result) {
        }

        default void onError(String message) {
            onFailure(message);
        }

        default void onFailure(String message) {
        }

        void onCancel();
    }

    private final Activity activity;
    private final AuthBindRequestListener bindRequestListener;
    private AuthResultListener resultListener;

    public AnonymousLoginHelper(Activity activity, AuthBindRequestListener bindRequestListener) {
        this.activity = activity;
        this.bindRequestListener = bindRequestListener;
    }

    public void authorize(AuthResultListener listener) {
        resultListener = listener;
        Intent intent = new Intent().setClassName(WEIBO_PACKAGE, WEIBO_SSO_ACTIVITY);
        intent.putExtra("appKey", WEIBO_APP_KEY);
        intent.putExtra("redirectUri", WEIBO_REDIRECT_URL);
        intent.putExtra("scope", TextUtils.join(",", AuthScopes.weiboScopes));
        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } else if (bindRequestListener != null) {
            bindRequestListener.onBindRequest();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /** Hands the Weibo screen's answer to the listener given to authorize. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultListener == null) {
            return;
        }
        Bundle extras = data != null ? data.getExtras() : null;
        if (resultCode != Activity.RESULT_OK || extras == null) {
            resultListener.onCancel();
            return;
        }
        String error = extras.getString("error");
        if (!TextUtils.isEmpty(error)) {
            resultListener.onError(error);
        } else if (TextUtils.isEmpty(extras.getString("access_token"))) {
            resultListener.onError("no access_token");
        } else {
            resultListener.onComplete(extras);
        }
    }
}
