package com.netease.cloudmusic.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A second bound service that the main process keeps connected; the binding keeps the play
 * process in the foreground importance class while the app's UI is gone, and its drop tells the
 * application to reconnect.
 */
public class PlayNannyService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
