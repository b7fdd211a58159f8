/*
 * Fetches reward info for a song and type and hands it to a callback. Parse and I/O failures
 * become ApiException codes, which showError turns into toasts.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.MusicRewardInfo;

import java.io.IOException;

import org.json.JSONException;

public class RewardInfoTask extends NeteaseAsyncTask<Void, Void, MusicRewardInfo> {
    public static interface RewardInfoCallback {
        public void onRewardInfo(MusicRewardInfo rewardInfo);
    }

    private long songId;
    private int type;
    private RewardInfoCallback listener;

    public RewardInfoTask(Context context, Long songId, int type, RewardInfoCallback listener) {
        super(context);
        this.songId = songId;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected MusicRewardInfo runInBackground(Void... params) {
        try {
            return ApiClient.getInstance().getRewardInfo(songId, type);
        } catch (JSONException e) {
            e.printStackTrace();
            // Code 1 shows the server-error toast.
            throw new ApiException(1);
        } catch (IOException e) {
            e.printStackTrace();
            // Code 2 shows the network-error or no-network toast depending on connectivity. On
            // either error the listener is not called.
            throw new ApiException(2);
        }
    }

    @Override
    protected void onResult(MusicRewardInfo info) {
        if (listener != null) {
            listener.onRewardInfo(info);
        }
    }
}
