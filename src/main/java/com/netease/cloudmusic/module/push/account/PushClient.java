/*
 * Base class for the vendor push clients: it holds the context and declares the five operations
 * PushManager2 forwards. enableReceiver switches on manifest components.
 */
package com.netease.cloudmusic.module.push.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PushClient {
    protected Context context;

    public PushClient(Context context) {
        this.context = context;
    }

    /**
     * DONT_KILL_APP keeps the running process alive while the component state changes, and the
     * enabled state persists across restarts.
     */
    public void enableReceiver(Class clazz) {
        ComponentName componentName = new ComponentName(context, clazz);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public abstract void setUserId(long id);

    public abstract void resumePush();

    public abstract void pausePush();

    public abstract void register();

    public abstract void unregister();
}
