/*
 * Toggles one artist's subscription, or adds a set of artist ids at once, on a background thread
 * and reports the outcome. doInBackground picks the repository call from the mode set by the
 * constructor. For a single artist it also updates the subscribed flag and broadcasts a collect
 * event. onPostExecute hands the result code to the callback and then, unless the task was made
 * silent, shows a toast chosen from that code.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.GenericArtist;

import java.util.Arrays;
import java.util.HashSet;

public class ArtistSubscribeTask extends CollectTask<Void, Void, Integer> {
    private GenericArtist artist;
    private CollectCallback callback;
    private boolean isSubscribe;
    private boolean silent;

    /**
     * True only through the id-set constructor; artist is then null and the single-artist steps
     * are skipped.
     */
    private boolean byIds = false;
    private HashSet<Long> ids;

    public ArtistSubscribeTask(Context context, GenericArtist artist, CollectCallback callback, boolean isSubscribe) {
        super(context, "");
        this.artist = artist;
        this.callback = callback;
        this.isSubscribe = isSubscribe;
    }

    public ArtistSubscribeTask(Context context, HashSet<Long> ids, CollectCallback callback) {
        super(context, "");
        this.ids = ids;
        this.callback = callback;
        byIds = true;
    }

    /**
     * This and setSilent both suppress only the toast; the callback still runs.
     */
    public void isContextGone() {
        silent = true;
    }

    public void setSilent() {
        isContextGone();
    }

    @Override
    protected Integer doInBackground(Void... params) {

        MusicRepository repository = ApiClient.getRepository();
        int res;

        if (byIds) {
            res = repository.addAll(ids);
        } else {
            // The call depends on the current state: a subscribed artist goes through countIds
            // with a one-element id list, an unsubscribed one through getPlayCount.
            if (artist.isSubscribed()) {
                res = repository.countIds(Arrays.asList(artist.getId()));
            } else {
                res = repository.getPlayCount(artist.getId());
            }

            // Result 1 flips the flag and broadcasts the artist with collect type 60. Result -2
            // forces the flag to true, so the model matches the artistSubscribed message.
            if (res == 1) {
                artist.setSubscribed(!artist.isSubscribed());
                collect(artist, 60);
            } else if (res == -2) {
                artist.setSubscribed(true);
            }
        }

        return res;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // the base closes the loading box it opened
        super.onPostExecute(result);
        if (callback != null) {
            callback.onResult(result);
        }

        if (!silent) {
            // Default message. The flag was already flipped in doInBackground, so a single-artist
            // success that left the artist unsubscribed switches to the cancel message, while a
            // bulk success keeps this one. Codes -2 and -3 have their own messages, and any other
            // code gives operatFail.
            int resId = R.string.addSubscribeSuc;
            if (result == 1) {
                if (!byIds) {
                    if (!artist.isSubscribed()) {
                        resId = R.string.cancelSubscribeSuc;
                    }
                }
            } else {
                if (result == -2) {
                    resId = R.string.artistSubscribed;
                } else if (result == -3) {
                    resId = R.string.collectedArtistExceedRestrict;
                } else {
                    resId = R.string.operatFail;
                }
            }
            if (resId != 0) {
                PlaybackDialogs.showToastRes(context, resId);
            }
        }
    }
}
