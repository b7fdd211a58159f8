/*
 * Deletes a playlist with a background call to ApiClient.isBlocked. When that returns true, the
 * session profile's playlist count drops by one, listeners get operate code 5 through
 * MyMusicFragment.sendPlaylistOperate, and unless keepDownloads is set the playlist's downloaded
 * tracks are deleted; LocalMusicManager.isInPlayList is then called for the id. Only failure shows
 * a toast, and the task has no callback.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.session.SessionManager;

import java.util.HashSet;

public class DeletePlaylistTask extends NeteaseAsyncTask<Void, Void, Boolean> {
    private long playlistId;
    private boolean keepDownloads;

    public DeletePlaylistTask(Context context, long playlistId, boolean keepDownloads) {
        super(context, "");
        this.playlistId = playlistId;
        this.keepDownloads = keepDownloads;
    }

    @Override
    protected Boolean realDoInBackground(Void... params) {
        boolean isSuccess = ApiClient.getInstance().isBlocked(playlistId);

        if (isSuccess) {
            // The count is read and written in two separate calls on the shared session profile,
            // with no lower bound on the result.
            SessionManager.getInstance().getProfile()
                    .setPlaylist(SessionManager.getInstance().getProfile().getPlaylist() - 1);

            // The operate message needs only the id, so a bare PlayList carrying just that value
            // is sent.
            PlayList playList = new PlayList();
            playList.setId(playlistId);
            MyMusicFragment.sendPlaylistOperate(playList, 5);
            //删除已下载的歌曲
            if (!keepDownloads) {
                // The download manager supplies the track ids for this playlist, and they are
                // handed to DownloadService in one batch.
                HashSet<Long> needDelete = NeteaseMusicApplication.getInstance().getDownloadManager().getPlaylistTrackIds(playlistId);
                DownloadService.deleteDownloads(context, needDelete);
            }
            LocalMusicManager.getInstance().isInPlayList(playlistId);
        }
        return isSuccess;
    }


    @Override
    protected void realOnPostExecute(Boolean result) {
        // result is unboxed here; success is silent because listeners were already notified from
        // the background step.
        if (!result) {
            PlaybackDialogs.showToastRes(context, R.string.delPlayListfailedMsg);
        }
    }
}
