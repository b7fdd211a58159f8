/*
 * Loads a reward gift from three string arguments and opens the thanks screen for it. The calling
 * activity is then closed whether or not a gift came back.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.ThanksForRewardActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.virtual.RewardGiftInfo;
import com.netease.cloudmusic.utils.LogWriter;

public class RewardGiftTask extends NeteaseAsyncTask<String, Void, Void> {
    @Override
    protected Void runInBackground(String... params) {
        // start must be given at least three strings; the thanks screen is opened from the worker
        // thread.
        RewardGiftInfo giftInfo = ApiClient.getInstance().getRewardGift(params[0], params[1], params[2]);
        if (giftInfo != null) {
            ThanksForRewardActivity.startForGift(context, giftInfo.getGiftType(), giftInfo);
        }
        return null;
    }

    /**
     * Finishing casts the context, so this task needs a BaseActivity context.
     */
    @Override
    protected void onResult(Void empty) {
        ((BaseActivity) context).finish();
    }

    @Override
    protected void onError2(Throwable e) {
        // super runs the onError chain. Since showError has already shown its toast, a failure
        // adds the gift-load toast, logs an event and finishes the activity.
        super.onError2(e);
        PlaybackDialogs.showToastResId(R.string.rewardGiftLoadFail);
        LogWriter.logEvent("n2711");
        ((BaseActivity) context).finish();
    }
    
    public RewardGiftTask(Context activity){
        super(activity);
    }
}
