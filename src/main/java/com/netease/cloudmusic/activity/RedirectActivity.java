/*
 * Turns an incoming URI into an app URL, hands it on and then closes itself. File and content URIs
 * become a playLocal URL on the app's own scheme, and a content stream is first copied into a
 * private file. Links on the app's own scheme are logged. If no running task has MainActivity as
 * its base activity, LoadingActivity is started with the URL. Otherwise
 * NeteaseMusicUtils.handleUrl processes it and may keep this activity open until a
 * PlayResourceCallback reports loading done. onPause finishes the activity, so it never stays
 * behind once another screen covers it.
 */
package com.netease.cloudmusic.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.PlayResourceTask;
import com.netease.cloudmusic.ui.LoadingDialog;
import com.netease.cloudmusic.utils.AudioTagIO;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.TextFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;

public class RedirectActivity extends BaseActivity {
    @Override
    protected void onPrepareView() {
    }

    @Override
    protected void onPrepareData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishes as soon as the activity leaves the foreground, and skips the call when a finish
        // is already under way.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * doFinish stays true unless handleUrl returns true, in which case the callback finishes the
     * activity later. Notification tracking runs after routing on every path except the early
     * returns that follow a playback failure.
     */
    private void handleIntent(Intent intent) {
        boolean doFinish = true;
        String url = null;
        if (intent != null && intent.getData() != null) {
            url = intent.getData().toString();
            if (StringUtils.isNotBlank(url) && intent.getData().getScheme() != null) {
                if (intent.getData().getScheme().toLowerCase().equals("file")) {
                    // Only extensions in AudioTagIO's supported formats are accepted; a path with
                    // any other extension shows the failure toast and finishes without routing.
                    if (AudioTagIO.getSupportedFormats().contains(TextFileUtils.getExtension(new File(url)))) {
                        // The current time is appended as a trailing query part, so two openings
                        // of the same path give different URLs.
                        url = AppConstants.URL_SCHEME + "://playLocal?" + AppConstants.UrlParams.PATH + "=" + url + "&" + System.currentTimeMillis();
                    } else {
                        PlaybackDialogs.showToastRes(this, R.string.playMusicFail);
                        finish();
                        return;
                    }
                } else if (intent.getData().getScheme().toLowerCase().equals("content")) {
                    Log.d("RedirectActivity", "get content uri:" + intent.getDataString());
                    // Copy the shared content into a private temp file so it can be played as a local file
                    FileOutputStream os = null;
                    InputStream is = null;
                    // Every content URI is copied to the same file name under getFilesDir, so a
                    // later share overwrites the previous copy.
                    String tmpFilePath = getFilesDir() + File.separator + getResources().getString(R.string.tmpFile);
                    try {
                        is = getContentResolver().openInputStream(intent.getData());
                        os = new FileOutputStream(tmpFilePath);
                        StreamUtils.copyStream(is, os, null);
                        url = AppConstants.URL_SCHEME + "://playLocal?" + AppConstants.UrlParams.PATH + "=" + tmpFilePath + "&" + System.currentTimeMillis();
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        PlaybackDialogs.showToastRes(this, R.string.playMusicFail);
                        finish();
                        return;
                    } catch (SecurityException sec) {
                        sec.printStackTrace();
                        PlaybackDialogs.showToastRes(this, R.string.playMusicFail);
                        finish();
                        return;
                    } finally {
                        // Runs on the success path and on both early-return paths.
                        StreamUtils.closeQuietly(is);
                        StreamUtils.closeQuietly(os);
                    }
                } else {
                    // Only links on the app's own scheme are logged as url clicks; other schemes
                    // pass through unchanged.
                    if (intent.getData().getScheme().toLowerCase().equals(AppConstants.URL_SCHEME)) {
                        EventLogger.logTrack("urlclick", "source", url);
                    }
                }
            }
            boolean needLaunchMain = true;
            // Scans every running task, since the limit is Integer.MAX_VALUE, and stops at the
            // first one whose base activity is MainActivity.
            Iterator<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE).iterator();
            while (true) {
                if (!tasks.hasNext()) {
                    break;
                } else if (tasks.next().baseActivity.getClassName().equals(MainActivity.class.getName())) {
                    needLaunchMain = false;
                    break;
                }
            }
            if (needLaunchMain) {
                // When no task has MainActivity, LoadingActivity receives the URL, and this
                // activity finishes at the end because doFinish stays true.
                LoadingActivity.start(this, Uri.parse(url));
            } else {
                // When handleUrl returns true, doFinish becomes false and closing is left to
                // onLoaded below.
                doFinish = !NeteaseMusicUtils.handleUrl(this, url, intent, new PlayResourceTask.PlayResourceCallback() {
                    @Override
                    public void onLoaded(Object obj) {
                        // Ignored once the activity is finishing. If a dialog other than a
                        // LoadingDialog is showing, the activity finishes only after that dialog
                        // is dismissed.
                        if (!RedirectActivity.this.isFinishing()) {
                            com.afollestad.materialdialogs.BaseDialog dialog = com.afollestad.materialdialogs.BaseDialog.getShowingDialog(RedirectActivity.this);
                            if (dialog == null || (dialog instanceof LoadingDialog)) {
                                RedirectActivity.this.finish();
                            } else {
                                dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        RedirectActivity.this.finish();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
        // Every notification launch logs event a411. The detailed click track is logged only for
        // push or system notifications, with pushId defaulting to 0 and fromSystem sent as 1 or 0.
        if (intent.getBooleanExtra("fromNotification", false)) {
            boolean isPush = intent.getBooleanExtra("pushNotification", false);
            boolean isSystemNotification = intent.getBooleanExtra("systemNotification", false);
            EventLogger.logEvent("a411");
            if (isPush || isSystemNotification) {
                EventLogger.logTrack("click", "type", "push", "url", url, "pushid", Long.valueOf(intent.getLongExtra("pushId", 0)), "fromSystem", Integer.valueOf(isSystemNotification ? 1 : 0));
            }
        }
        if (doFinish) {
            finish();
        }
    }

    public static void launch(Context context, String url) {
        launchWithExtras(context, url, null, null);
    }

    public static void launchWithExtras(Context context, String url, String[] extrasKeys, Serializable[] extrasValues) {
        Intent intent = new Intent(context, RedirectActivity.class);
        intent.setFlags(268435456);
        intent.setData(Uri.parse(url));
        // Extras are added only when both arrays are given and have equal length. For example, two
        // keys with one value add nothing, and no error is raised. Each value goes in as a
        // Serializable extra under the key at the same index.
        if (!(extrasKeys == null || extrasValues == null || extrasKeys.length != extrasValues.length)) {
            for (int i = 0; i < extrasKeys.length; i++) {
                intent.putExtra(extrasKeys[i], extrasValues[i]);
            }
        }
        context.startActivity(intent);
    }
}
