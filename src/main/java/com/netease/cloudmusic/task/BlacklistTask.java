/*
 * Adds a user id to the blacklist or removes it in the background, then toasts a message chosen by
 * the returned code and passes that code to an optional callback. The action given at construction
 * drives both the background call and the toast mapping: 1 adds, and any other value removes. When
 * the server answer calls for it, a local broadcast tells listeners the blacklist changed. If the
 * task fails with a throwable, the callback gets Integer.MIN_VALUE instead of a code.
 */
package com.netease.cloudmusic.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;

public class BlacklistTask extends NeteaseAsyncTask<Long, Void, Integer> {
    private BlacklistCallback callback;
    private int action;

    public BlacklistTask(Context context, int action, boolean showProgressDialog, BlacklistCallback callback) {
        super(context, showProgressDialog ? "" : null);
        this.action = action;
        this.callback = callback;
    }

    @Override
    protected Integer realDoInBackground(Long... params) {
        MusicRepository repository = ApiClient.getInstance();
        int result;
        long id = params[0];
        boolean needRefresh = false;

        // 1: 加入黑名单，其他: 移出黑名单
        if (action == 1) {
            result = repository.getSongCount(id);
            // For adding, -1 also triggers the refresh broadcast, so listeners hear about an id
            // already on the list as well as a fresh add; removal refreshes only on 200.
            if (result == 200 || result == -1)
                needRefresh = true;
        } else {
            result = repository.getTrackCount(id);
            if (result == 200)
                needRefresh = true;
        }

        if (needRefresh) {
            Intent intent = new Intent("com.netease.cloudmusic.action.BLACKLIST_CHANGE");
            intent.putExtra("action_type", action);
            intent.putExtra("user_id", id);
            // The broadcast stays inside the app process; receivers read action_type to tell add
            // from remove and user_id for the affected id.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        return result;
    }

    @Override
    protected void realOnPostExecute(Integer result) {
        if (action == 1) {
            if (result == 200) {
                PlaybackDialogs.showToastResId(R.string.alreadyAddToBlacklist);
            } else if (result == -1) {
                PlaybackDialogs.showToastResId(R.string.alreadyInBlacklist);
            } else if (result == -2) {
                PlaybackDialogs.showToastResId(R.string.blacklistIsFull);
            } else if (result == -3) {
                PlaybackDialogs.showToastResId(R.string.cannotBeAddToblacklist);
            } else {
                PlaybackDialogs.showToastResId(R.string.operatFail);
            }
        } else {
            if (result == 200) {
                PlaybackDialogs.showToastResId(R.string.alreadyRemoveFromBlacklist);
            } else {
                PlaybackDialogs.showToastResId(R.string.operatFail);
            }
        }

        // The callback gets the raw code after the toast, so callers can branch on the same
        // values, for example -2 for a full list.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    protected void onError2(Throwable e) {
        // onError2 shows no toast itself, so callers must treat MIN_VALUE as the failure signal.
        if (callback != null)
            callback.onResult(Integer.MIN_VALUE);
    }

    public interface BlacklistCallback {
        void onResult(int result);
    }
}
