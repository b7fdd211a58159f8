/*
 * Answers connectivity questions from the active NetworkInfo. getNetworkTypeFromInfo reduces that
 * NetworkInfo to 0 for none, 1 for mobile and 2 for Wi-Fi, and most checks here build on that code
 * or on the Wi-Fi and mobile tests. Some checks also consult the user's Wi-Fi-only setting or
 * whether a data package is active. getSimOperatorType separately classifies the SIM carrier from
 * its operator code and logs only when that code changes, using lastSimOperator as shared state.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.netease.cloudmusic.NeteaseMusicApplication;

public class NetworkUtils {

    public static int getNetworkType() {
        return getNetworkTypeFromInfo(getActiveNetworkInfo2());
    }

    /**
     * A null or disconnected info gives 0, and so does any connected type other than Wi-Fi or
     * mobile, such as Ethernet.
     */
    public static int getNetworkTypeFromInfo(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return 0;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return 2;
        }
        if (type == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        return 0;
    }

    public static boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo2();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo2();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * If the application or service lookup throws a NullPointerException, this returns null, which
     * every caller here treats as no network.
     */
    public static NetworkInfo getActiveNetworkInfo2() {
        NetworkInfo info = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) NeteaseMusicApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return info;
    }

    public static String getCarrierName() {
        int type = getSimOperatorType();
        // Maps the carrier code to a name; -1 (unknown) maps to an empty string.
        return type == 1 ? "unicom" : (type == 0 ? "telecom" : (type == 2 ? "mobile" : ""));
    }

    /**
     * Starts empty, so a first call with no SIM logs nothing, while a first call that finds an
     * operator code does log.
     */
    private static String lastSimOperator = "";

    public static int getSimOperatorType() {
        final int TYPE_UNKNOWN = -1;
        final int TYPE_UNICOM = 1;
        final int TYPE_TELECOM = 0;
        final int TYPE_MOBILE = 2;

        // 46000/46002/46007/46008 中国移动
        // 46001/46006/46009 中国联通
        // 46003/46005/46011 中国电信
        int operatorType = TYPE_UNKNOWN;
        TelephonyManager telephonyManager = (TelephonyManager) NeteaseMusicApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = null;
        // With no TelephonyManager the operator stays null and the result is -1. A code outside
        // the three lists also gives -1; for example "46007" gives 2, and an unlisted code gives
        // -1.
        if (telephonyManager != null) {
            operator = telephonyManager.getSimOperator();
            if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)) {
                operatorType = TYPE_UNICOM;
            } else if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)) {
                operatorType = TYPE_TELECOM;
            } else if ("46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator) || "46008".equals(operator)) {
                operatorType = TYPE_MOBILE;
            }
        }

        // A null operator is compared as "", so absent and empty codes count as the same and do
        // not trigger a log.
        final String s = operator == null ? "" : operator;
        if (!lastSimOperator.equals(s)) {
            LogWriter.logWithArgs("proxyAnalysis", "simInfo", telephonyManager + "," + "cur:" + s + ",last:" + lastSimOperator);
            lastSimOperator = s;
        }

        return operatorType;
    }


    public static NetworkInfo getActiveNetworkInfo() {
        return getActiveNetworkInfo2();
    }

    public static boolean isConnected() {
        return getNetworkType() != 0;
    }

    public static boolean isNetworkAvailable() {
        return isConnected();
    }

    public static boolean isWifi() {
        return isWifiConnected();
    }

    public static boolean isWifiActive() {
        return isWifiConnected();
    }

    public static boolean isMobileNetwork() {
        return isMobileConnected();
    }

    /** A network, and mobile data only when "Wi-Fi only" is off */
    public static boolean canConnect() {
        int type = getNetworkType();
        // Wi-Fi always passes. Mobile passes only with Wi-Fi-only off, so type 1 with Wi-Fi-only
        // on gives false.
        return type == 2 || (type == 1 && !NeteaseMusicUtils.isConnectOnlyInWifi());
    }

    public static boolean canUseNetwork() {
        return canConnect();
    }

    public static boolean isNetworkReady() {
        return canConnect();
    }

    /** Images may load over mobile data ("Wi-Fi only" is off) */
    public static boolean isMobileAllowed() {
        return !NeteaseMusicUtils.isConnectOnlyInWifi();
    }

    /** Fit for downloads: Wi-Fi, or mobile data with a free data plan */
    public static boolean canConnectForDownload() {
        // Each of the two checks queries the active network separately. The data-package check is
        // only reached when mobile is connected.
        return isWifiConnected() || (isMobileConnected() && com.netease.cloudmusic.module.datapackage.DataPackageManager.isActive());
    }

    /** No data-use confirmation before a download */
    public static boolean skipDownloadSizeConfirm() {
        return canConnectForDownload();
    }

    /** Without a network the home screen's pages other than Discover have nothing to show; with one, it starts at Discover */
    public static boolean preferDiscoverPage() {
        return isConnected();
    }

    /** The SIM's carrier: 0 China Telecom, 1 China Unicom, 2 China Mobile, -1 unknown */
    public static int getOperatorType() {
        return getSimOperatorType();
    }
}
