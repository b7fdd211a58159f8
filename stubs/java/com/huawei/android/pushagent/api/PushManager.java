package com.huawei.android.pushagent.api;

import android.content.Context;

/**
 * Stand-in for the Huawei push agent's client. There is no Huawei push service here: a token request gives no
 * token, and the switches for normal and notification messages are only remembered.
 */
public final class PushManager {
    private static boolean receiveNormalMsg = true;
    private static boolean receiveNotifyMsg = true;

    private PushManager() {
    }

    public static void requestToken(Context context) {
    }

    public static void deregisterToken(Context context, String token) {
    }

    public static void enableReceiveNormalMsg(Context context, boolean enable) {
        receiveNormalMsg = enable;
    }

    public static void enableReceiveNotifyMsg(Context context, boolean enable) {
        receiveNotifyMsg = enable;
    }
}
