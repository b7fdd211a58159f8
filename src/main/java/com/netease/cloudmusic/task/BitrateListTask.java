/*
 * Fetches the bitrate list for one id in the background behind a loading dialog, and hands the
 * list to a callback on the main thread.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.virtual.ProgramBitrateInfo;

import java.util.List;

public class BitrateListTask extends NeteaseAsyncTask<Long, Void, List<ProgramBitrateInfo>> {
    public static interface BitrateListCallback {
        public void onBitrates(List<ProgramBitrateInfo> info);
    }

    private BitrateListCallback listener;

    public BitrateListTask(Context context, BitrateListCallback listener) {
        super(context, R.string.loading);
        this.listener = listener;
    }

    @Override
    protected List<ProgramBitrateInfo> runInBackground(Long... params) {
        // Only params[0] is read. Starting with no argument throws ArrayIndexOutOfBoundsException,
        // which doInBackground catches and turns into the error path, so the listener is not
        // called.
        return ApiClient.getInstance().getBitrates(params[0]);
    }

    @Override
    protected void onResult(List<ProgramBitrateInfo> data) {
        if (listener != null) {
            listener.onBitrates(data);
        }
    }
}
