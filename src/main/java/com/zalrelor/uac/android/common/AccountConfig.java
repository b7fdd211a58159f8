package com.zalrelor.uac.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalrelor.uac.android.common.util.UacLog;

/**
 * The SDK's settings, read from the host app's manifest meta-data: the package of the system
 * account (SSO) service, {@value #META_SSO_PACKAGE}. Without it no SSO service is bound and sign-in
 * goes through the local client. The app's id with the account service, {@value #META_APP_ID},
 * stands for the app id that a caller leaves empty.
 */
public class AccountConfig {
    public static final String META_SSO_PACKAGE = "com.zalrelor.uac.SSO_PACKAGE";
    public static final String META_APP_ID = "com.zalrelor.uac.APP_ID";
    private static String ssoPackageName = null;
    private static String appId = null;

    public static synchronized void initialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            ssoPackageName = info.metaData != null ? info.metaData.getString(META_SSO_PACKAGE) : null;
            appId = info.metaData != null ? info.metaData.getString(META_APP_ID) : null;
        } catch (PackageManager.NameNotFoundException e) {
            ssoPackageName = null;
            appId = null;
        }
        UacLog.info("AccountConfig", "[sso:" + ssoPackageName + "] initialized");
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized String getSsoPackageName() {
        return ssoPackageName;
    }
}
