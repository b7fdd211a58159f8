/*
 * Gates adding local songs to the upload queue on the current network state. Each addToQueue
 * overload wraps its work in a NetworkCallback and hands it to checkNetworkAndRun, which refuses
 * with a toast or dialog, asks the user to confirm, or runs the callback at once. The other public
 * methods only delegate to these. The work adds songs to the LocalUploadQueue singleton, and the
 * LocalMusicInfo forms then toast that the songs were queued.
 */
package com.netease.cloudmusic.module.download.model;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.UploadMusicActivity.UploadItem;
import com.netease.cloudmusic.callback.ClickStateFlags;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.download.base.NetworkCallback;
import com.netease.cloudmusic.module.download.callback.ConfirmCallback;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;

public class UploadHelper {
    public static void addToQueue(Context context, final LocalMusicInfo info) {
        checkNetworkAndRun(context, new NetworkCallback() {
            @Override
            public void onReady() {
                LocalUploadQueue.getInstance().add(info);
                PlaybackDialogs.showToastResId(R.string.alreadyAddToUploadQueue);
            }
        });
    }

    public static void addToQueue(Context context, final ArrayList<LocalMusicInfo> infos) {
        checkNetworkAndRun(context, new NetworkCallback() {
            @Override
            public void onReady() {
                LocalUploadQueue.getInstance().add(infos);
                PlaybackDialogs.showToastResId(R.string.alreadyAddToUploadQueue);
            }
        });
    }

    public static void addAllToQueue(Context context, ArrayList<LocalMusicInfo> infos) {
        addToQueue(context, infos);
    }

    public static void uploadToCloud(Context context, ArrayList<LocalMusicInfo> infos) {
        addToQueue(context, infos);
    }

    public static void startUpload(Context context, UploadItem item) {
        addToQueue(context, item);
    }

    /**
     * The ConfirmCallback is passed where a NetworkCallback is expected, so it goes through the
     * same network checks as the queue methods.
     */
    public static void confirmThenRun(Context context, ConfirmCallback callback) {
        checkNetworkAndRun(context, callback);
    }

    /**
     * Unlike the LocalMusicInfo overloads, this one shows no toast after adding the item.
     */
    public static void addToQueue(Context context, final UploadItem item) {
        checkNetworkAndRun(context, new NetworkCallback() {
            @Override
            public void onReady() {
                LocalUploadQueue.getInstance().add(item);
            }
        });
    }

    /**
     * onReady may run synchronously within this call, later from a dialog button, or never. With
     * network type 0 the method only shows a toast. With type 1 and the Wi-Fi-only setting on, it
     * only shows the Wi-Fi-only dialog, which is given no click handling.
     */
    public static void checkNetworkAndRun(Context context, final NetworkCallback callback) {
        int networkState = NetworkUtils.getNetworkType();
        if (networkState == 0) {
            PlaybackDialogs.showToastResId(R.string.noNetwork);
        } else if (networkState == 1) {
            if (NeteaseMusicUtils.isWifiOnlyEnabled()) {
                PlaybackDialogs.showWifiOnlyDialog(context, (ClickStateFlags) null, (DialogInterface.OnCancelListener) null);
            } else if (!DataPackageManager.isActive()) {
                DialogHelper.showMessageDialog(context, R.string.uploadMusicPrompt, R.string.start, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("f11m35");
                        callback.onReady();
                    }
                });
            } else {
                callback.onReady();
            }
        } else {
            // Any network type other than 0 or 1 runs the work without asking.
            callback.onReady();
        }
    }
}
