package com.netease.cloudmusic.module.appwidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.netease.cloudmusic.NeteaseMusicApplication;

/**
 * Runs player events on the play service's thread and hands each one to the three widget
 * providers; a provider without placed widgets ignores it.
 */
public class AppWidgetHandler extends Handler {

    private final PlayerWidgetProvider[] providers = {new PlayerWidget(), new PlayerWidgetFourTwo(),
            new PlayerWidgetFourFour()};

    public AppWidgetHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        Context context = NeteaseMusicApplication.getInstance();
        for (PlayerWidgetProvider provider : providers) {
            provider.dispatchAction(context, msg.what, msg.arg1, msg.arg2, msg.peekData(), this);
        }
    }
}
