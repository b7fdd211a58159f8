/*
 * Wraps one vendor push client behind a lazily created singleton. The Huawei or Xiaomi client is
 * picked once in the constructor from the device manufacturer, and every PushClient operation is
 * forwarded to it. Pause and resume requests made outside the play process are sent as broadcasts;
 * the receiver that register() installs then calls the same methods, where they act on the client.
 * setUserId pulls pending messages and reports the account to the server as bound, or defers that
 * until setAccount supplies an account. unbindAccount reports the unbinding with the session key
 * saved alongside the account. register must run before unregister, because unregisterReceiver
 * throws for a receiver that was never registered.
 */
package com.netease.cloudmusic.module.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.module.push.account.HuaweiPushClient;
import com.netease.cloudmusic.module.push.account.PushClient;
import com.netease.cloudmusic.module.push.account.XiaomiPushClient;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

public class PushManager2 extends PushClient {

    /**
     * Turns the two relayed actions back into resumePush and pausePush calls on this instance, so
     * the process-dependent checks in those methods run again wherever this receiver is
     * registered.
     */
    private BroadcastReceiver resumePauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.netease.cloudmusic.action.PUSH_RESUME_ACTION")) {
                resumePush();
            } else if (intent.getAction().equals("com.netease.cloudmusic.action.PUSH_PAUSE_ACTION")) {
                pausePush();
            }
        }
    };
    private String account;
    /**
     * Session key captured in setAccount together with account, so unbinding later reports the key
     * that belonged to that account.
     */
    private String sessionKey;
    private static PushManager2 instance;
    /**
     * Static guard that makes pullPushMessages skip while a fetch task is running; the task clears
     * it in its finally block.
     */
    private static boolean pulling;
    /**
     * Set by setUserId when no account is known yet; setAccount consumes it and binds once.
     */
    private boolean pendingStart;
    private PushClient client;

    /**
     * A manufacturer string containing "huawei" in any case, such as "HUAWEI", selects the Huawei
     * client; any other value, including a null manufacturer, falls back to the Xiaomi client.
     */
    private PushManager2() {
        super(NeteaseMusicApplication.getInstance());
        Context context = NeteaseMusicApplication.getInstance();
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.toLowerCase().contains("huawei")) {
            client = new HuaweiPushClient(context);
        } else {
            client = new XiaomiPushClient(context);
        }
        DebugLogger.log("PushManager", "use pushclient:" + client);
    }

    public String getAccount() {
        return account;
    }

    /**
     * Synchronized on this instance, as is the clearing block in unbindAccount, so the two never
     * interleave. The flag is reset before binding, so a deferred bind happens once.
     */
    public synchronized void setAccount(String account) {
        this.account = account;
        sessionKey = NeteaseMusicUtils.getSessionKey();
        if(pendingStart) {
            pendingStart = false;
            bindAccount();
        }
    }

    /**
     * Name sent to the server with the push token; it follows the client chosen in the
     * constructor.
     */
    private String getClientName() {
        return client instanceof HuaweiPushClient ? "huawei" : "xiaomi";
    }

    /**
     * Calls the client directly, skipping the process check and the shouldPausePush check in
     * pausePush. The preference defaults to true, so when it is missing push keeps running.
     */
    public void pauseIfOfflineDisabled() {
        if (!AppPreferences.getPreferences().getBoolean("allowOfflineNotify", true)) {
            client.pausePush();
        }
    }

    @Override
    public void resumePush() {
        if (!NeteaseMusicApplication.getInstance().isPlayProcess()) {
            NeteaseMusicApplication.getInstance().sendBroadcast(new Intent("com.netease.cloudmusic.action.PUSH_RESUME_ACTION"));
        } else {
            // In the foreground, resume always passes this check. In the background it passes only
            // if offline notifications are allowed, and in both cases shouldPausePush must be
            // false.
            if (!NeteaseMusicApplication.isAppInBackground() || AppPreferences.getPreferences().getBoolean("allowOfflineNotify", true)) {
                if (!NeteaseMusicUtils.shouldPausePush()) {
                    Log.d("PushManager", "resumePush");
                    client.resumePush();
                }
            }
        }
    }

    @Override
    public void pausePush() {
        if (!NeteaseMusicApplication.getInstance().isPlayProcess()) {
            NeteaseMusicApplication.getInstance().sendBroadcast(new Intent("com.netease.cloudmusic.action.PUSH_PAUSE_ACTION"));
        } else {
            if (NeteaseMusicUtils.shouldPausePush()) {
                Log.d("PushManager", "pausePush");
                client.pausePush();
            }
        }
    }


    @Override
    public void register() {
        IntentFilter filter = new IntentFilter("com.netease.cloudmusic.action.PUSH_PAUSE_ACTION");
        filter.addAction("com.netease.cloudmusic.action.PUSH_RESUME_ACTION");
        context.registerReceiver(resumePauseReceiver, filter);
        client.register();
    }

    @Override
    public void unregister() {
        // client.unregister runs before unbindAccount because the Huawei client reads getAccount()
        // to deregister its token, and the account is cleared only later, on the unbind worker
        // thread.
        context.unregisterReceiver(resumePauseReceiver);
        client.unregister();
        unbindAccount();
    }


    @Override
    public void setUserId(long userId) {
        // With now false, the pull runs only when no message is cached or the cached one has no
        // more count.
        client.setUserId(userId);
        pullPushMessages(false);
        // without a push account yet, binding waits until setAccount is called
        if (StringUtils.isBlank(account)) {
            pendingStart = true;
        } else {
            bindAccount();
        }
    }

    /**
     * The task reads account when it runs, not when it is submitted, and passes no session key,
     * unlike unbindAccount.
     */
    private void bindAccount() {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().updatePushToken(true, account, getClientName(), null);
            }
        });

    }


    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized PushManager2 getInstance() {
        if (instance == null) {
            instance = new PushManager2();
        }
        return instance;
    }


    /**
     * With now set, the cached-message check is bypassed, but a running pull still blocks a new
     * one. Example: cached message with totalMoreCount 3 and now false gives the skip log and no
     * request.
     */
    public static void pullPushMessages(boolean now) {
        if (!pulling) {
            final PushMessage msg = SessionManager.getInstance().getPushMessage();
            if (now || msg == null || msg.getTotalMoreCount() == 0) {
                NeteaseAsyncTask.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pulling = true;
                            Log.d("PushManager", ">>>pull pushMsgCount");
                            // A fetched message goes through handleMessage, which merges it into
                            // the session cache and posts the notification; a null result changes
                            // nothing.
                            PushMessage msg = ApiClient.getInstance().fetchPushMessage(false);
                            if (msg != null) {
                                PushMessageHelper.handleMessage(NeteaseMusicApplication.getInstance(), msg);
                            }
                        } catch (LogException e) {
                            e.printStackTrace();
                        } catch (ApiException e) {
                            e.printStackTrace();
                        } finally {
                            pulling = false;
                        }

                    }
                });

            } else {
                Log.d("PushManager", ">>>pull pushMsgCount skip");
            }
        }
    }

    /**
     * Clears the notifications that the Xiaomi SDK showed by itself. Those the app posts for Huawei
     * pushes (ids 2 and 4) are cancelled by their ids.
     */
    public void clearNotifications() {
        // With the Huawei client this method does nothing.
        if (client instanceof XiaomiPushClient) {
            MiPushClient.clearNotification(context);
        }
    }

    /**
     * Does nothing when account is blank. The account and key are copied into finals so the server
     * call reports the pair in effect now, even if setAccount replaces them before the task runs.
     */
    public void unbindAccount() {
        if (!StringUtils.isBlank(account)) {
            final String unbindAccount = account;
            final String unbindSessionKey = sessionKey;
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    ApiClient.getInstance().updatePushToken(false, unbindAccount, getClientName(), unbindSessionKey);
                    // Cleared on the worker thread only after the server call, so account stays
                    // readable until then. An account set since then is kept.
                    synchronized (PushManager2.this) {
                        if (account == unbindAccount) {
                            account = null;
                            sessionKey = null;
                        }
                    }
                }
            });
        }
    }


}
