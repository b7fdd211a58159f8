package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Xiaomi push client. There is no Xiaomi push service here: registering is answered, through the
 * app's PushMessageReceiver, with a failed "register" command, so the app gets no token and no push arrives. The
 * other calls keep the client's state.
 */
public final class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    /** Result code of a command that the service could not carry out. */
    private static final long ERROR_SERVICE_UNAVAILABLE = 70000001L;

    private static boolean paused;
    private static String userAccount;

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush " + appId + ": no push service");
        MiPushCommandMessage answer = new MiPushCommandMessage(COMMAND_REGISTER, Arrays.<String>asList(), ERROR_SERVICE_UNAVAILABLE,
                "the push service is not available");
        for (PushMessageReceiver receiver : receivers(context)) {
            receiver.onReceiveRegisterResult(context, answer);
            receiver.onCommandResult(context, answer);
        }
    }

    public static void unregisterPush(Context context) {
        userAccount = null;
    }

    public static void pausePush(Context context, String category) {
        paused = true;
    }

    public static void resumePush(Context context, String category) {
        paused = false;
    }

    /** No notification is ever shown here, so there is none to clear. */
    public static void clearNotification(Context context) {
    }

    public static void setUserAccount(Context context, String account, String category) {
        userAccount = account;
    }

    private static List<PushMessageReceiver> receivers(Context context) {
        List<PushMessageReceiver> found = new java.util.ArrayList<>();
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(context.getPackageName());
        List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
        for (ResolveInfo info : infos) {
            try {
                Object receiver = Class.forName(info.activityInfo.name).newInstance();
                if (receiver instanceof PushMessageReceiver) {
                    found.add((PushMessageReceiver) receiver);
                }
            } catch (ReflectiveOperationException e) {
                Logger.log("cannot make " + info.activityInfo.name);
            }
        }
        return found;
    }
}
