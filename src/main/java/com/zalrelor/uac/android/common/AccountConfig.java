package com.zalrelor.uac.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalrelor.uac.android.common.util.UacLog;

/**
 * The SDK's settings, read from the host app's manifest meta-data: the package of the system
 * account (SSO) service, {@value #META_SSO_PACKAGE}. Without it no SSO service is bound and sign-in
 * goes through the local client.
 */
public class AccountConfig {
    public static final String META_SSO_PACKAGE = "com.zalrelor.uac.SSO_PACKAGE";
    private static String ssoPackageName = null;

    public static synchronized void initialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            ssoPackageName = info.metaData != null ? info.metaData.getString(META_SSO_PACKAGE) : null;
        } catch (PackageManager.NameNotFoundException e) {
            ssoPackageName = null;
        }
        UacLog.info("AccountConfig", "[sso:" + ssoPackageName + "] initialized");
    }

    public static synchronized String getSsoPackageName() {
        return ssoPackageName;
    }
}
