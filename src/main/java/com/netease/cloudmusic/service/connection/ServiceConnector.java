/*
 * Wraps bindService in a main-looper Handler that tracks connecting and connected state and
 * retries once when no binder arrives. connect starts the service, binds it and posts a 15-second
 * timeout message (what 1, arg1 = attempt number). The first timeout unbinds, stops the service
 * and tries again; the second gives up. onServiceConnected cancels the pending timeout, and
 * subclasses react through the onBinderConnected and onBinderDisconnected hooks.
 */
package com.netease.cloudmusic.service.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.log.DebugLogger;

public class ServiceConnector extends Handler implements ServiceConnection {
    private final String logTag;
    private final Intent bindIntent;
    private final Context context;

    private boolean connecting;
    private boolean connected;

    /**
     * Called on the main thread once a non-null binder arrives; it is empty by default so
     * subclasses can override it.
     */
    protected void onBinderConnected(IBinder binder) {

    }

    protected void onBinderDisconnected() {

    }

    public ServiceConnector(Context context, Intent bindIntent,
                            String logTagPrefix) {
        // Bound to the main looper so timeout messages run on the same thread as the
        // ServiceConnection callbacks.
        super(context.getMainLooper());
        this.context = context;
        this.bindIntent = bindIntent;
        this.logTag = new StringBuilder(logTagPrefix)
                .append("ServiceConnection").toString();
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public final void connect() {
        connectWithReset(false);
    }

    /**
     * With reset true the flags are cleared first, which forces a fresh attempt even if a stale
     * connection was recorded; otherwise a call while connected or connecting only logs.
     */
    public final void connectWithReset(boolean reset) {
        if (reset) {
            this.connected = false;
            this.connecting = false;
        }
        if (this.connected)
            DebugLogger.log(this.logTag, "connect: connected");
        else if (this.connecting)
            DebugLogger.log(this.logTag, "connect: connecting...");
        else {
            this.connecting = true;
            doConnect(0);
        }
    }

    /**
     * Removing message 1 keeps a pending timeout from starting a retry after disconnect; with
     * resetStatus false, isConnected can still report true after the unbind.
     */
    public final void disconnect(boolean resetStatus) {
        removeMessages(1);
        unbindConnection();
        this.connecting = false;
        if (resetStatus)
            this.connected = false;
    }

    public void onServiceConnected(ComponentName className, IBinder binder) {
        DebugLogger.log(this.logTag, "onServiceConnected: binder#" + binder);
        // A null binder leaves the timeout pending, so the retry path still runs.
        if (binder != null) {
            removeMessages(1);
            this.connecting = false;
            this.connected = true;
            onBinderConnected(binder);
        }
    }

    /**
     * Only clears state and notifies the subclass; no reconnect is attempted here.
     */
    public void onServiceDisconnected(ComponentName className) {
        DebugLogger.log(this.logTag, "onServiceDisconnected");
        this.connecting = false;
        this.connected = false;
        onBinderDisconnected();
    }

    public void handleMessage(Message message) {
        if (message.what == 1)
            doTimeout(message.arg1);
    }

    private void doTimeout(int count) {
        DebugLogger.log(this.logTag, "doTimeout: count#" + count);
        // Count 0 is the first attempt, so its timeout leads to one retry with count 1. A timeout
        // on the retry ends connecting without connecting, after about 30 s in all.
        if (count >= 1)
            this.connecting = false;
        else
            doConnect(1 + count);
    }

    private void doConnect(int count) {
        DebugLogger.log(this.logTag, "doConnect: count#" + count);
        // Retries first drop the old binding and stop the service so the next start creates it
        // afresh.
        if (count > 0) {
            DebugLogger.log(this.logTag, "doConnect: unbind & stop service#"
                    + this.bindIntent);
            unbindConnection();
            stopBoundService(this.bindIntent);
        }
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = count;

        DebugLogger.log(this.logTag, "doConnect: start & bind service#"
                + this.bindIntent);
        this.context.startService(this.bindIntent);
        // The timeout is posted before binding so that a quick onServiceConnected can still remove
        // it.
        sendMessageDelayed(message, 15000L);
        // On a SecurityException the service is stopped and bound once more; the result of this
        // second bind is not checked.
        if (!bindSafely(this.bindIntent)) {
            DebugLogger.log(this.logTag, "doConnect: stop & bind service#"
                    + this.bindIntent);
            stopBoundService(this.bindIntent);
            bindSafely(this.bindIntent);
        }
    }

    /**
     * Success here means only that no SecurityException was thrown.
     */
    private boolean bindSafely(Intent intent) {
        boolean bSuccess = true;
        try {
            this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            e.printStackTrace();
            bSuccess = false;
        }
        return bSuccess;
    }

    private void unbindConnection() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound; the
            // exception is swallowed so disconnect and retries can call this in any state.
            this.context.unbindService(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void stopBoundService(Intent intent) {
        NeteaseMusicApplication.getInstance().stopService(intent);
    }
}
