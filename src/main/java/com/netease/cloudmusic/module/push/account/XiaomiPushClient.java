/*
 * Implements PushClient on the Xiaomi MiPush SDK. The constructor enables the SDK and app
 * receivers, turns off the SDK's file log and installs a logger that discards every message. The
 * user id becomes the SDK account alias, and pause, resume, register and unregister go straight to
 * MiPushClient.
 */
package com.netease.cloudmusic.module.push.account;

import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.module.push.receiver.MiPushMessageReceiver;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;
import com.xiaomi.push.service.receivers.PingReceiver;

public class XiaomiPushClient extends PushClient {
    public XiaomiPushClient(Context context) {
        super(context);
        enableReceiver(MiPushMessageReceiver.class);
        enableReceiver(PingReceiver.class);
        enableReceiver(NetworkStatusReceiver.class);
        Logger.disablePushFileLog(context);
        // All three callbacks are empty, so SDK log output is dropped.
        Logger.setLogger(context, new LoggerInterface() {
            @Override
            public void setTag(String tag) {
            }

            @Override
            public void log(String content) {
            }

            @Override
            public void log(String content, Throwable t) {
            }
        });
    }

    @Override
    public void setUserId(long id) {
        // Delegates to the static helper, which callers can reach without an instance.
        setAccountAlias(id);
    }

    @Override
    public void resumePush() {
        // The null argument passes no category.
        MiPushClient.resumePush(context, null);
    }

    @Override
    public void pausePush() {
        MiPushClient.pausePush(context, null);
    }

    @Override
    public void register() {
        // Registers with the SDK using the app's id and key; PushManager2.register calls this
        // after installing its broadcast receiver.
        MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
    }

    @Override
    public void unregister() {
        MiPushClient.unregisterPush(context);
    }

    /**
     * The id is sent as its decimal string, such as 12345 becoming "12345", against the
     * application context.
     */
    public static void setAccountAlias(long id) {
        MiPushClient.setUserAccount(NeteaseMusicApplication.getInstance(), id + "", null);
    }
}
