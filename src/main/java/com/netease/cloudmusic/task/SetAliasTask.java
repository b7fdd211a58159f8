/*
 * Saves a profile's alias through the API in the background and sends a statistic on success. It
 * then toasts the outcome and may finish the hosting Activity.
 */
package com.netease.cloudmusic.task;

import android.app.Activity;
import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.IOException;

import org.json.JSONException;

public class SetAliasTask extends NeteaseAsyncTask<Void, String, Integer> {
    Profile profile = null;
    Boolean finishOnSuccess = false;

    public SetAliasTask(Context c, Profile profile, Boolean finishOnSuccess) {
        super(c);
        this.profile = profile;
        this.finishOnSuccess = finishOnSuccess;
    }

    @Override
    protected Integer realDoInBackground(Void... params) {
        // Stays 0 when an IOException or JSONException is caught, and realOnPostExecute treats 0
        // as failure.
        int result = 0;
        try {
            MusicRepository repo = ApiClient.getInstance();
            result = repo.bindName(profile.getUserId(), profile.getAlias());
            // The statistic is sent from the background thread, and only for a 200 reply.
            if(result == 200) sendStatistic(context, profile);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void realOnPostExecute(Integer result) {
        if(result == 200) {
            // A blank alias still counts as success but shows no toast.
            if(StringUtils.isNotBlank(profile.getAlias())){
                PlaybackDialogs.showToastRes(this.context, R.string.setAliasSuccess);
            }
            if(finishOnSuccess) {
                // Needs an Activity context whenever finishOnSuccess is true. The finish call is
                // skipped if the Activity is already finishing.
                Activity activity = (Activity)this.context;
                if(!activity.isFinishing()) activity.finish();
            }
        } else {
            PlaybackDialogs.showToastRes(this.context, R.string.setAliasFailed);
        }
    }

    private void sendStatistic(Context context, Profile profile){
        NeteaseMusicUtils.sendStatistic(context, 1, 13, profile);
    }
}
