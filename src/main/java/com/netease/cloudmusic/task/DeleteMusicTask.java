/*
 * Calls ApiClient.isFollowing on the track id in the background and treats a true answer as a
 * successful deletion, which gets the delSuc toast. When the Boolean parameter is also true, the
 * local copy is removed on the same worker thread through a DeleteLocalMusicTask that has no
 * callback. The callback runs only on success.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;

import java.util.Arrays;

public class DeleteMusicTask extends NeteaseAsyncTask<Boolean, Void, Boolean> {
    private MusicDeleteCallback callback;
    private MusicInfo music;

    public DeleteMusicTask(Context context, MusicInfo music, MusicDeleteCallback callback) {
        super(context, R.string.loading);
        this.music = music;
        this.callback = callback;
    }

    @Override
    protected Boolean realDoInBackground(Boolean... params) {
        boolean result;
        result = ApiClient.getInstance().isFollowing(music.getId());
        // params[0] is unboxed, so execute must be given a non-null Boolean; true also deletes the
        // local files, and false leaves them on disk.
        if (result && params[0])
            new DeleteLocalMusicTask(context, true).deleteByIds(Arrays.<Long>asList(music.getId()));
        return result;
    }

    @Override
    protected void realOnPostExecute(Boolean result) {
        PlaybackDialogs.showToastResId(result ? R.string.delSuc : R.string.delFail);
        if (result && callback != null) {
            callback.onDeleted(music);
        }
    }

    public interface MusicDeleteCallback {
        void onDeleted(MusicInfo music);
    }
}
