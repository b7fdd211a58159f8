/*
 * Base for subscribe tasks that announce a changed collection item through a local COLLECT
 * broadcast carrying the object and an integer type. The broadcast method is static, so code
 * outside a task, such as the playlist task, can send it with its own context. Subclasses call
 * collect, which uses the task's context. CollectCallback passes back the raw result code.
 */
package com.netease.cloudmusic.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;

public abstract class CollectTask<Params, Progress, Result> extends NeteaseAsyncTask<Params, Progress, Result> {

    public CollectTask(Context context, String text) {
        super(context, text);
    }

    public void collect(Serializable collection, int type) {
        sendCollectBroadcast(context, collection, type);
    }

    public static void sendCollectBroadcast(Context context, Serializable collection, int type) {
        Intent intent = new Intent("com.netease.cloudmusic.action.COLLECT");
        intent.putExtra("object", collection);
        intent.putExtra("type", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public interface CollectCallback {
        void onResult(int result);
    }
}
