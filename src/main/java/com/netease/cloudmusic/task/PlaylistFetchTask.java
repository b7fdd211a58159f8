/*
 * Calls ApiClient.getPlaylistMap and gets a map keyed by result code. Under key 1 is a new
 * playlist: the current session profile is set as its creator, it is announced with operate code
 * 6, and LocalMusicManager saves it. On the main thread, key 1 passes the playlist to the
 * callback, keys 2 and 4 show toasts, and every other outcome gives the callback null.
 * fetchPlaylists is a synchronous variant with type 0.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.Map;

public class PlaylistFetchTask extends NeteaseAsyncTask<String, Void, Map<Integer, PlayList>> {
    private PlaylistCallback callback;
    /**
     * The default of 0 matches the type that fetchPlaylists uses.
     */
    private int type = 0;

    /**
     * No dialog text and no callback, so this instance suits the synchronous fetchPlaylists call.
     */
    public PlaylistFetchTask(Context context) {
        super(context);
    }

    public PlaylistFetchTask(Context context, PlaylistCallback callback) {
        super(context, R.string.operating);
        this.callback = callback;
    }

    public PlaylistFetchTask(Context context, PlaylistCallback callback, int type) {
        this(context, callback);
        this.type = type;
    }

    public Map<Integer, PlayList> fetchPlaylists(String id) {
        return fetchPlaylistsByType(id, 0);
    }

    public Map<Integer, PlayList> fetchPlaylistsByType(String id, int type) {
        Map<Integer, PlayList> results = ApiClient.getInstance().getPlaylistMap(id, type);
        // 成功时保存该歌单
        if (results.containsKey(1)) {
            PlayList playList = results.get(1);
            playList.setCreateUser(SessionManager.getInstance().getProfile());
            // 通知歌单列表页将该歌单添加进去
            MyMusicFragment.sendPlaylistOperate(playList, 6);
            // 保存进缓存
            LocalMusicManager.getInstance().savePlayList(playList);
        }
        return results;
    }

    @Override
    protected Map<Integer, PlayList> realDoInBackground(String... params) {
        return fetchPlaylistsByType(params[0], type);
    }

    @Override
    protected void realOnPostExecute(Map<Integer, PlayList> result) {
        PlayList playList = null;
        // result is dereferenced without a null check, so getPlaylistMap must return a map.
        if (result.containsKey(1)) {
            playList = result.get(1);
            // The creator is set again on the main thread to the session profile as it is at that
            // moment.
            playList.setCreateUser(SessionManager.getInstance().getProfile());
        } else if (result.containsKey(2)) {
            // Only the over-limit toast can be suppressed globally; the invalid keyword toast
            // always shows.
            if (!NeteaseMusicUtils.isToastSuppressed()) {
                PlaybackDialogs.showToastRes(context, R.string.playlistCountOverRestriction);
            }
        } else if (result.containsKey(4)) {
            PlaybackDialogs.showToastResId(R.string.keywordInvalid);
        }
        if (callback != null) {
            // The callback runs for every outcome, with null unless key 1 was present.
            callback.onPlaylistLoaded(playList);
        }
    }

    public interface PlaylistCallback {
        void onPlaylistLoaded(PlayList playList);
    }
}
