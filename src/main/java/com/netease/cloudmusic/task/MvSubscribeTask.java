/*
 * Toggles an MV's subscription in the background, updates and broadcasts the model, then reports
 * by toast and callback. doInBackground picks the repository call from the current subscribed
 * flag. On success it flips the flag, adjusts the subscriber count and sends collect type 5.
 * onPostExecute reads the updated model to choose a message, so it depends on the changes made in
 * the background step.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.utils.AppPreferences;

import java.util.Arrays;

public class MvSubscribeTask extends CollectTask<Void, Void, Integer> {
    private MV mv;
    private CollectCallback callback;
    /**
     * Selects the wording shown when an unsubscribe succeeds.
     */
    private boolean fromCancel;

    public MvSubscribeTask(Context context, MV mv, CollectCallback callback, boolean fromCancel) {
        super(context, "");
        this.mv = mv;
        this.callback = callback;
        this.fromCancel = fromCancel;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        MusicRepository repository = ApiClient.getRepository();
        int res;
        // A subscribed MV goes through countByIds with a one-element list, an unsubscribed one
        // through getCommentCount.
        if (mv.isSubscribed()) {
            res = repository.countByIds(Arrays.asList(mv.getId()));
        } else {
            res = repository.getCommentCount(mv.getId());
        }

        if (res == 1) {
            mv.setSubscribed(!mv.isSubscribed());
            // The count follows the new flag: becoming subscribed adds one and unsubscribing
            // subtracts one, so 10 becomes 11 or 9.
            mv.setSubCount(mv.getSubCount() + (mv.isSubscribed() ? +1 : -1));
            collect(mv, 5);
        } else if (res == -2) {
            // -2 sets the flag to true, matching the artistSubscribed toast below.
            mv.setSubscribed(true);
        }

        return res;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // the base closes the loading box it opened
        super.onPostExecute(result);
        boolean isFirstTime = false;
        int resId = 0;
        if (result == 1) {
            if (mv.isSubscribed()) {
                // While the "firstSuscribeMv" preference is true (its default), a new subscription
                // shows no toast; this task only reads the flag.
                isFirstTime = AppPreferences.getPreferences().getBoolean("firstSuscribeMv", true);
                if (!isFirstTime) {
                    resId = R.string.addSubscribeSuc;
                }
            }else {
                if (fromCancel) {
                    resId = R.string.subcribeHasBeCancled;
                }else {
                    resId = R.string.cancelSubscribeSuc;
                }
            }
        } else {
            if (result == -2) {
                resId = R.string.artistSubscribed;
            } else if (result == -3) {
                resId = R.string.collectedMVExceedRestrict;
            } else {
                resId = R.string.operatFail;
            }
        }

        // isFirstTime can be true only after a successful subscribe, so other results still toast.
        // The callback runs after the toast and receives the raw result.
        if (resId != 0 && !isFirstTime) {
            PlaybackDialogs.showToastRes(context, resId);
        }

        if (callback != null) {
            callback.onResult(result);
        }
    }
}
