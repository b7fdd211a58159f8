/*
 * Runs a keyword search in the background and maps its outcome onto UpgradeListener: onCheckStart
 * before the search, then onCheckFinished followed by onMusicMatched with 1 for a match, 0 for
 * none and -1 when the search throws.
 */
package com.netease.cloudmusic.service.upgrade;

import android.content.Context;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.util.List;

/**
 * Looks a local song up on the server by its tag text ("title artist") and reports the best
 * match to the listener on the main thread.
 */
public class UpgradeTask extends NeteaseAsyncTask<Void, Void, MusicInfo> {

    private final UpgradeListener listener;
    private final long songId;
    private final int size;
    private final String matchTag;

    public UpgradeTask(Context context, UpgradeListener listener, long songId, int size, String matchTag) {
        super(context);
        this.listener = listener;
        this.songId = songId;
        this.size = size;
        this.matchTag = matchTag;
    }

    @Override
    protected MusicInfo runInBackground(Void... params) {
        // A blank tag returns null without contacting the server, which is reported as status 0.
        if (matchTag == null || matchTag.trim().length() == 0) {
            return null;
        }
        List<MusicInfo> found = ApiClient.getInstance().getMusicByKeyword(songId, size, matchTag);
        // The server's first result is taken as the best match, and an empty or null list means no
        // match.
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onCheckStart();
    }

    @Override
    protected void onResult(MusicInfo match) {
        listener.onCheckFinished();
        // onCheckFinished always comes before onMusicMatched, on success and on error alike.
        listener.onMusicMatched(match != null ? 1 : 0, match);
    }

    @Override
    protected void onError(Throwable e) {
        listener.onCheckFinished();
        listener.onMusicMatched(-1, null);
    }
}
