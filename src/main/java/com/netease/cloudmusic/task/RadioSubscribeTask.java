/*
 * Toggles a radio subscription and reports the outcome; static entry points gate the task behind a
 * check and an optional confirmation dialog. doInBackground only calls the repository, so flipping
 * the radio model, adjusting its count and sending the collect broadcast all happen on the main
 * thread in onPostExecute. The message depends on source, and a shared "firstTimeSubRadio"
 * preference decides whether that message is toasted. A source-1 success while that flag is true
 * also shows a dialog.
 */
package com.netease.cloudmusic.task;

import android.content.Context;
import android.view.View;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class RadioSubscribeTask extends CollectTask<Void, Void, Integer> {
    private Radio radio;
    private RadioSubscribeCallback callback;
    private int source;

    public RadioSubscribeTask(Context context, BaseFragment fragment, Radio radio, RadioSubscribeCallback callback, int source) {
        super(context, "");
        if (fragment != null) {
            setFragment(fragment);
        }
        this.radio = radio;
        this.callback = callback;
        this.source = source;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // A null radio returns -1 at once, which reaches the operatFail branch.
        if (radio == null) {
            return -1;
        }
        return ApiClient.getRepository().addRadio(radio, source);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // the base closes the loading box it opened
        super.onPostExecute(result);
        int resId;
        switch (result) {
            case 1:
                // Result 1 toggles in either direction. The count follows the new flag and is
                // floored at 0, so unsubscribing at 0 keeps 0.
                radio.setSubscribed(!radio.isSubscribed());
                int subCount = radio.getSubCount();
                subCount = radio.isSubscribed() ? subCount + 1 : subCount - 1;
                subCount = subCount < 0 ? 0 : subCount;
                radio.setSubCount(subCount);
                collect(radio, 14);
                NeteaseMusicUtils.recordRadioAction(context, 4, 3, radio);
                // Source 1 gets the success message, plus a hint dialog while the first-time flag
                // is still true. Source 2 gets the cancelled message, and other sources get no
                // message id.
                if (source == 1) {
                    boolean first = AppPreferences.getPreferences().getBoolean("firstTimeSubRadio", true);
                    if (first) {
                        DialogHelper.showSimpleDialog(context, R.string.subcribeRadioSuccess, R.string.subcribeRadioSuccessFirstTimeHint);
                        resId = R.string.subcribeRadioSuccess;
                    } else {
                        resId = R.string.subcribeRadioSuccess;
                    }
                } else if (source == 2) {
                    resId = R.string.subcribeRadioHasBeCancled;
                } else {
                    resId = 0;
                }
                break;
            case -3:
                resId = R.string.subcribeRadioExceedLimit;
                break;
            case -4:
                resId = R.string.canNotSubSelf;
                break;
            default:
                resId = R.string.operatFail;
        }

        // The first completion while the flag is true, whatever its result, clears the flag with a
        // synchronous commit and shows no toast. Later completions toast resId.
        if (AppPreferences.getPreferences().getBoolean("firstTimeSubRadio", true)) {
            AppPreferences.getPreferences().edit().putBoolean("firstTimeSubRadio", false).commit();
        } else {
            PlaybackDialogs.showToastRes(context, resId);
        }

        if (callback != null) {
            callback.onResult(result, radio);
        }
    }

    /**
     * subscribe always asks for confirmation by passing true.
     */
    public static void subscribe(final Context context, final BaseFragment fragment, final int source, final Radio radio, final RadioSubscribeCallback callback) {
        subscribeWithConfirm(context, fragment, source, radio, callback, true);
    }

    /**
     * The task starts only when checkNetworkOrLogin returns false. For source 2 the start is
     * logged as "g3112", and with confirm it waits for the dialog button. Other sources start at
     * once without logging.
     */
    public static void subscribeWithConfirm(final Context context, final BaseFragment fragment, final int source, final Radio radio, final RadioSubscribeCallback callback, final boolean confirm) {
        if (!PlaybackDialogs.checkNetworkOrLogin(context)) {
            if (source == 2) {

                if (confirm) {
                    DialogHelper.showMessageDialog(context, R.string.noMoreSubRadio, R.string.noMoreSubRadioBtn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogWriter.logEvent("g3112");
                            new RadioSubscribeTask(context, fragment, radio, callback, source).execute();
                        }
                    });
                } else {
                    LogWriter.logEvent("g3112");
                    new RadioSubscribeTask(context, fragment, radio, callback, source).execute();
                }
            } else {
                new RadioSubscribeTask(context, fragment, radio, callback, source).execute();
            }
        }
    }

    public interface RadioSubscribeCallback {
        void onResult(int result, Radio radio);
    }
}
