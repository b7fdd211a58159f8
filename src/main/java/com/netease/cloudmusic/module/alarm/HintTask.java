/*
 * Fetches a hint string for an integer offset through the shared ApiClient and passes it to an
 * optional listener. runInBackground hands its parameters to loadHint, and onResult casts the
 * result to String for dispatchResult, which does nothing when no listener was given.
 */
package com.netease.cloudmusic.module.alarm;

import android.content.Context;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

public class HintTask extends NeteaseAsyncTask {
    private HintListener listener;

    public HintTask(Context context, HintListener listener) {
        super(context, "");
        this.listener = listener;
    }

    @Override
    protected Object runInBackground(Object[] params) {
        return loadHint((Integer[]) params);
    }

    @Override
    protected void onResult(Object result) {
        dispatchResult((String) result);
    }

    protected String loadHint(Integer... ids) {
        // Only the first parameter is read, and calling with no parameters throws
        // ArrayIndexOutOfBoundsException here.
        int offset = ids[0];
        return ApiClient.getInstance().getHint(offset);
    }

    protected void dispatchResult(String result) {
        if(listener != null) {
            listener.onResult(result);
        }
    }

    public interface HintListener {
        void onResult(String result);
    }
}
