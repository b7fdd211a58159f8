/*
 * Subscribes to or unsubscribes from a playlist by id, keeping the in-memory playlist, the session
 * profile, local music and downloads in step with the server result. doInBackground calls the
 * repository according to the current subscribed flag. On a positive result it updates counts and
 * subscribers, flips the flag, syncs or cancels downloads and broadcasts the change. onPostExecute
 * builds one toast from the new flag and the result, optionally adding earned points from the
 * PageValue filled during a subscribe. It then passes the result to the callback, which must not
 * be null.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.session.SessionManager;

import java.util.HashSet;

public class PlaylistSubscribeTask extends NeteaseAsyncTask<Long, Object, Integer> {
    private int resourceType;
    /**
     * When false, unsubscribing also cancels downloads of the playlist's tracks.
     */
    private boolean keepDownloads;

    /**
     * Filled by savePage when subscribing; its int value is the points figure shown in the toast.
     */
    private PageValue pageValue = new PageValue();

    private PlaylistSubscribeCallback callback;
    private PlayList playlist;
    /**
     * Chooses the "has been cancelled" wording over the plain cancel wording after an unsubscribe.
     */
    private boolean showCancelled = false;

    public PlaylistSubscribeTask(Context context, PlayList playlist, PlaylistSubscribeCallback callback, boolean keepDownloads, int resourceType,boolean showCancelled) {
        super(context, R.string.operating);
        this.playlist = playlist;
        this.callback = callback;
        this.keepDownloads = keepDownloads;
        this.resourceType = resourceType;
        this.showCancelled = showCancelled;
    }

    @Override
    protected Integer doInBackground(Long... params) {
        int res;
        // params[0] is the playlist id.
        if (!playlist.isSubscribed()) {
            res = ApiClient.getRepository().savePage(params[0], pageValue);
        } else {
            res = ApiClient.getRepository().getRank(params[0]);
        }

        // Any positive result counts as success. Inside this block the flag still holds the old
        // state until it is flipped below, so the first branch handles an unsubscribe.
        if (res > 0) {
            if (playlist.isSubscribed()) {
                SessionManager.getInstance().getProfile().setPlaylist(SessionManager.getInstance().getProfile().getPlaylist() - 1);

                // The booked count is floored at 0 on unsubscribe: 0 stays 0 and 4 becomes 3.
                playlist.setBookedCount(playlist.getBookedCount() > 0 ? playlist.getBookedCount() - 1 : 0);

                // Only the first subscriber whose user id matches the current profile is removed;
                // if none matches, the list is unchanged.
                int toRemoveIndex = -1;
                for (int i = 0; i < playlist.getSubscribers().size(); i++) {
                    if (playlist.getSubscribers().get(i).getUserId() == SessionManager.getInstance().getProfile().getUserId()) {
                        toRemoveIndex = i;
                        break;
                    }
                }

                if (toRemoveIndex != -1) {
                    playlist.getSubscribers().remove(toRemoveIndex);
                }
            } else {
                SessionManager.getInstance().getProfile().setPlaylist(SessionManager.getInstance().getProfile().getPlaylist() + 1);

                playlist.setBookedCount(playlist.getBookedCount() + 1);
                // The current profile goes to the front of the subscriber list.
                playlist.getSubscribers().add(0, SessionManager.getInstance().getProfile());
            }
            playlist.setSubscribed(!playlist.isSubscribed());

            // From here on the flag holds the new state.
            if (playlist.isSubscribed()) {
                LocalMusicManager.getInstance().syncPlayList(playlist);
            }

            // Sent as a MyMusicEntry with collect type 2, for both subscribe and unsubscribe.
            CollectTask.sendCollectBroadcast(context, new MyMusicEntry(playlist, false, 4), 2);

            if (!playlist.isSubscribed() && !keepDownloads) {
                HashSet<Long> musicIds = NeteaseMusicApplication.getInstance().getDownloadManager().getPlaylistTrackIds(playlist.getId());
                DownloadService.cancelDownloads(context, musicIds);
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // the base closes the loading box it opened
        super.onPostExecute(result);
        int resId;
        boolean showPoint = false;

        // After a success the flag holds the new state; after a failure it is unchanged. So the
        // -2, -3 and -4 messages apply only to a failed subscribe, and a failed unsubscribe always
        // shows operatFail.
        if (result > 0) {
            if (!playlist.isSubscribed()) {
                resId = showCancelled ? R.string.subcribeHasBeCancled : R.string.cancelSubscribeSuc;
            } else {
                // Points are offered only for a new subscription whose resourceType is not 10.
                showPoint = resourceType != 10;
                resId = R.string.addSubscribeSuc;
            }
        } else {
            if (!playlist.isSubscribed()) {
                if (result == -2) {
                    resId = R.string.playlistCountOverRestriction;
                } else if (result == -3) {
                    resId = R.string.playListCantFind;
                } else if (result == -4) {
                    resId = R.string.playlistHadSubscribed;
                } else {
                    resId = R.string.operatFail;
                }
            } else {
                resId = R.string.operatFail;
            }
        }

        // The points line is added only when points are offered and positive. With 5 points the
        // toast is the success text, a newline, then pointIncrease formatted with 5.
        PlaybackDialogs.showToastText(context, context.getString(resId) + ((showPoint && (pageValue.getIntValue() > 0)) ? "\n" + context.getString(R.string.pointIncrease, pageValue.getIntValue()) : ""));

        callback.onResult(result);
    }

    @Override
    protected void onError(Throwable throwable) {
        // An error reports -1 to the callback and shows no toast.
        callback.onResult(-1);
    }

    public interface PlaylistSubscribeCallback {
        void onResult(int result);
    }
}
