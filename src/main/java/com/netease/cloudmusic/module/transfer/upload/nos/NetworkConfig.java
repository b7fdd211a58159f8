/*
 * Chooses a connection count and a chunk size from the device's active network and returns them as
 * a fixed pair. fromActiveNetwork asks ConnectivityManager for the active network. It maps Wi-Fi
 * to one setting and mobile data to one of several settings by radio subtype. Anything else falls
 * back to zero connections.
 */
package com.netease.cloudmusic.module.transfer.upload.nos;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.cloudmusic.NeteaseMusicApplication;

public class NetworkConfig {
    private int connectionCount;
    private long chunkSize;

    /**
     * chunkSize arrives as an int and is widened into the long field, so each value passed must
     * fit in an int; the largest used below is 4 * 1024 * 1024 = 4194304.
     */
    public NetworkConfig(int connectionCount, int chunkSize) {
        this.connectionCount = connectionCount;
        this.chunkSize = chunkSize;
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public static NetworkConfig fromActiveNetwork() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) NeteaseMusicApplication.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // A null NetworkInfo means there is no active network, and isConnected rejects one
            // that exists but cannot carry traffic yet; both cases skip to the fallback at the
            // end.
            if (networkInfo != null && networkInfo.isConnected()) {
                // Only Wi-Fi and mobile return from here; any other type, such as Ethernet, leaves
                // the switch without returning and reaches the fallback.
                switch (networkInfo.getType()) {
                    case TYPE_WIFI:
                        return new NetworkConfig(3, 4 * 1024 * 1024);
                    case TYPE_MOBILE:
                        // Subtypes form tiers: EDGE, GPRS, CDMA, 1xRTT and iDEN get one connection
                        // with 512 * 1024 = 524288 chunks; UMTS and EVDO rev 0/A get two with 1024
                        // * 1024; HSPA gets two with 2 * 1024 * 1024; the remaining listed
                        // subtypes get two with 4 * 1024 * 1024.
                        switch (networkInfo.getSubtype()) {
                            case NETWORK_TYPE_EDGE:
                            case NETWORK_TYPE_GPRS:
                            case NETWORK_TYPE_CDMA:
                            case NETWORK_TYPE_1xRTT:
                            case NETWORK_TYPE_IDEN:
                                return new NetworkConfig(1, 512 * 1024);
                            case NETWORK_TYPE_UMTS:
                            case NETWORK_TYPE_EVDO_0:
                            case NETWORK_TYPE_EVDO_A:
                                return new NetworkConfig(2, 1024 * 1024);
                            case NETWORK_TYPE_HSDPA:
                            case NETWORK_TYPE_HSUPA:
                            case NETWORK_TYPE_EVDO_B:
                            case NETWORK_TYPE_LTE:
                            case NETWORK_TYPE_EHRPD:
                            case NETWORK_TYPE_HSPAP:
                                return new NetworkConfig(2, 4 * 1024 * 1024);
                            case NETWORK_TYPE_HSPA:
                                return new NetworkConfig(2, 2 * 1024 * 1024);
                            // Any subtype not listed above, including ones newer than these
                            // constants, gets one connection with 1024 * 1024 chunks.
                            default:
                                return new NetworkConfig(1, 1024 * 1024);
                        }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Reached when no case above returned; the chunk size matches the default mobile tier, but
        // the connection count is 0.
        return new NetworkConfig(0, 1024 * 1024);
    }
}
