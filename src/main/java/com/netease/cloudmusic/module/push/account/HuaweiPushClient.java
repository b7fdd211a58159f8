/*
 * Implements PushClient on the Huawei push agent. The constructor enables the agent's event and
 * boot receivers and the app's own receiver. Pause and resume switch normal and notification
 * messages together. register requests a token, and unregister deregisters the token for the
 * account held by PushManager2.
 */
package com.netease.cloudmusic.module.push.account;

import android.content.Context;

import com.huawei.android.pushagent.PushBootReceiver;
import com.huawei.android.pushagent.PushEventReceiver;
import com.huawei.android.pushagent.api.PushManager;
import com.netease.cloudmusic.module.push.PushManager2;
import com.netease.cloudmusic.module.push.receiver.HuaweiPushReceiver;
import com.netease.cloudmusic.utils.StringUtils;

public class HuaweiPushClient extends PushClient {
    public HuaweiPushClient(Context context) {
        super(context);
        enableReceiver(PushEventReceiver.class);
        enableReceiver(PushBootReceiver.class);
        enableReceiver(HuaweiPushReceiver.class);
    }

    /**
     * Intentionally empty: this client needs no per-user setup.
     */
    @Override
    public void setUserId(long id) {
    }

    @Override
    public void resumePush() {
        PushManager.enableReceiveNormalMsg(context, true);
        PushManager.enableReceiveNotifyMsg(context, true);
    }

    @Override
    public void pausePush() {
        PushManager.enableReceiveNormalMsg(context, false);
        PushManager.enableReceiveNotifyMsg(context, false);
    }

    @Override
    public void register() {
        PushManager.requestToken(context);
    }

    @Override
    public void unregister() {
        // Returns without deregistering when no account is set.
        String account = PushManager2.getInstance().getAccount();
        if (StringUtils.isNotBlank(account)) {
            PushManager.deregisterToken(context, account);
        }
    }
}
