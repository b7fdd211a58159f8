/*
 * Toggles a song's starred state through the API in the background and acts on the returned code
 * on the UI thread. Before any request, the background step rejects songs that cannot be
 * subscribed, and for anonymous users songs that cannot be subscribed anonymously. After a
 * positive result it updates the playlist screen's local data. On completion a success may offer
 * to delete the downloaded copy of a song that was just unstarred and may warn anonymous users
 * about their song count, while each failure code maps to a toast.
 */
package com.netease.cloudmusic.task;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.HashSet;

public class AddToPlaylistTask extends NeteaseAsyncTask<MusicInfo, Object, Integer> {
    private OperationCallback mCallback;
    /**
     * Filled by saveSetting. Its long value goes to the local playlist update and its int value
     * goes to the callback as the song id.
     */
    private PageValue pageValue = new PageValue();
    private MusicInfo music;
    /**
     * Holds the starred state before the toggle, so true means this run removed the star.
     */
    private boolean starred;
	public interface OperationCallback {
		void onResult(boolean success, int resultCode, int songId);
	}

    /**
     * When true, skips both the delete-download prompt and the anonymous count warning.
     */
    private boolean skipLimits;

    public AddToPlaylistTask(Context context, boolean showProgress, OperationCallback cbk) {
        super(context, showProgress ? context.getString(R.string.loading) : null);
        mCallback = cbk;
    }

    public AddToPlaylistTask(Context context, boolean showProgress, OperationCallback cbk, boolean skipLimits) {
        this(context, showProgress, cbk);
        this.skipLimits = skipLimits;
    }

    @Override
    protected Integer realDoInBackground(MusicInfo... musics) {
        music = musics[0];
        if (!music.canSub()) {
            return -6;
        } else if (NeteaseMusicUtils.isAnonymous() && !music.canAnonimousSubscribe()){
            return -9;
        }
        starred = musics[0].isStarred();
        // Sends the opposite of the current state, so a starred song is unstarred and an unstarred
        // one is starred.
        int result = ApiClient.getInstance().saveSetting(musics[0].getId(), music.getCloudSongUserId(), !starred, pageValue);
        if (result > 0) {
            AddToPlayListActivity.removeMusicFromPlayList(musics[0].getId(), pageValue.getLongValue(), starred);
        }
        return result;
    }

    @Override
    protected void realOnPostExecute(Integer result) {
        // Besides any positive code, -2 also counts as success.
        boolean success = result > 0 || result == -2;
        if (success && starred && !skipLimits) {
            // Prompts only when the song was just unstarred and its download state is 2. The
            // downloaded file is deleted only if the user confirms.
            if (NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadState(
                    1, music.getId(), null, false)
                    == 2) {
                DialogHelper.showSimpleActionDialog(context, null, R.string.delete_star_music_q, R.string.yes, R.string.no, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        HashSet<Long> ids = new HashSet<Long>();
                        ids.add(music.getId());
                        DownloadService.deleteMusics(context, ids);
                    }
                });
            }
        }
        if (mCallback != null) {
            mCallback.onResult(success, result, pageValue.getIntValue());
        }

        if (success) {
            // Anonymous users get a warning once their total song count reaches a step that
            // isLargeCountStep accepts. The dialog needs an Activity context, so any other context
            // gets a toast instead.
            if (!skipLimits && NeteaseMusicUtils.isAnonymous()) {
                int allCount = AddToPlayListActivity.countAllMusic(0);
                if (AddToPlayListActivity.isLargeCountStep(allCount)) {
                    if (context instanceof Activity) {
                        AddToPlayListActivity.showAnonymousLoginDialog((Activity) context,
                                context.getString(R.string.anonimousSubscribeOverCountTitle, allCount),
                                context.getString(R.string.anonimousSubscribeOverCountContent));
                    } else {
                        PlaybackDialogs.showToastRes(context, R.string.anonimousSubscribeOverHint);
                    }
                }
            }
            return;
        }
        if (result == -8) { //太大不能上传
            PlaybackDialogs.showToastResId(R.string.savePrivateCloudMusicFailByNotEnoughSpace);
        } else if (result == -7) {   //删除过不能上传
            PlaybackDialogs.showToastResId(R.string.savePrivateCloudMusicFailByDel);
        } else if (result == -4) {   //歌单太大
            PlaybackDialogs.showToastRes(context, R.string.addMusicToPlayListOverCount);
        } else if (result == -6) {
            PlaybackDialogs.showToastRes(context, R.string.addMusicToPlayListMusicNotFound);
        } else if (result == -9) {
            PlaybackDialogs.showToastResId(R.string.anonimousSubscribePrivateCloudMusic);
            // The login screen is launched only from an Activity context.
            if (context instanceof Activity) {
                LoginActivity.launch(context);
            }
        } else if (result == -10) {
            PlaybackDialogs.handleResourceClick(context, music, 6, "", 3);
        } else {
            PlaybackDialogs.showToastRes(context, R.string.operatFail);
        }
    }

    @Override
    protected void onError(Throwable e) {
        super.onError(e);
        if (mCallback != null) {
            // The callback gets -200 and song id 0 when the task fails with a throwable rather
            // than returning an API code.
            mCallback.onResult(false, -200, 0);
        }
    }

    /** doExecute under the name the song identify page calls. */
    public void addToPlaylist(MusicInfo... musics) {
        doExecute(musics);
    }
}
