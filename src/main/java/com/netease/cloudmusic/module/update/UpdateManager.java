/*
 * Drives the update flow. A VersionCheckTask is given the update preferences, and its result
 * handler asks ApkFiles whether a newer version exists and whether its APK is already valid. From
 * that it shows the update dialog, downloads the APK or deletes stale files. Downloads run in a
 * static ApkDownloadTask shared by all instances, and they report through a single notification id
 * from UpdateConfig. When a download finishes, the app either posts an install notification or
 * starts the package installer at once. The dialog built by createUpdateDialog carries close and
 * update listeners that record the reminder time, confirm a forced update, start a download or
 * launch the installer.
 */
package com.netease.cloudmusic.module.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.FeatureDialog;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class UpdateManager {
    public static final String TAG = UpdateManager.class.getName();
    private UpdateConfig configProvider;
    private Context context;
    private UpdateCallback callback;
    /**
     * Only this instance's own previous check is tracked. checkForUpdate builds a new manager each
     * time, so separate calls are not deduplicated here.
     */
    private VersionCheckTask checkTask;

    /**
     * Static so that any later manager finds a running download and reuses it instead of starting
     * a second one. onFinished resets it to null through clearDownloadTask.
     */
    private static ApkDownloadTask downloadTask;

    /**
     * Created lazily by ensureNotificationSetup, so every show method calls that first.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent = null;
    /**
     * Holds the last dialog from showUpdatePrompt so the listeners can dismiss it. It stays null
     * when the dialog could not be created.
     */
    private com.afollestad.materialdialogs.BaseDialog dialog = null;

    public UpdateManager(Context context, UpdateCallback callback, UpdateConfig configProvider) {
        this.context = context;
        this.callback = callback;
        this.configProvider = configProvider;
    }

    /**
     * Nothing happens while PlaybackDialogs.checkNetworkBlocked reports a block. Otherwise the
     * check runs with force set to true.
     */
    private static void startUpdateCheck(final Context context, UpdateCallback callback, UpdateConfig provider) {
        if (PlaybackDialogs.checkNetworkBlocked(context)) {
            return;
        }
        // This entry point sets the strategy to ShowUpdateInfoFirst before checking, so
        // checkUpdate prompts rather than downloading in the background.
        provider.setStrategy(UpdateStrategy.ShowUpdateInfoFirst);
        UpdateManager manager = new UpdateManager(context, callback, provider);
        manager.checkUpdate(true);
    }

    public static void checkForUpdate(final Context context) {
        UpdateCallback callback = ApkFiles.createUpdateCallback(context);
        startUpdateCheck(context, callback, UpdateConfig.create());
    }


    /**
     * force is passed to the check task and to onCheckResult. It also decides whether
     * showUpdatePrompt skips the reminder window for the DownloadFirst and WifiDownloadFirst
     * prompts.
     */
    public void checkUpdate(final boolean force) {
        // A running check wins and the new request is dropped. A finished or pending task is
        // cancelled and then replaced.
        if (checkTask != null) {
            if (checkTask.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            }
            checkTask.cancel(true);
        }

        checkTask = VersionCheckTask.create(force, context, configProvider.getUrl(), ApkFiles.getUpdatePrefs(context), new VersionCheckTask.VersionCheckCallback() {
            @Override
            public void onResult(int statusCode) {
                if (statusCode == VersionCheckTask.RESULT_OK) {
                    if (ApkFiles.hasNewVersion(context)) {
                        // When a valid APK for the saved version is already on disk, the app
                        // prompts to install instead of downloading again.
                        if (ApkFiles.hasValidApk(context)){
                            // 下载已完成,提示安装
                            showUpdatePrompt(context, force);
                        }else{
                            switch (configProvider.getStrategy()) {
                                case DownloadFirst:
                                    // The background download is started with showNotification set
                                    // to true.
                                    downloadApk(true);
                                    break;
                                case WifiDownloadFirst:
                                    // On mobile data the user is asked first. On Wi-Fi the
                                    // download starts silently. With neither connection the
                                    // handler returns without telling the callback.
                                    if (NetworkUtils.isMobileConnected()) {
                                        // 提示更新而非仍后台下载
                                        showUpdatePrompt(context, force);
                                        break;
                                    } else if (NetworkUtils.isWifiConnected()) {
                                        // 仍后台下载
                                        downloadApk(true);
                                        break;
                                    } else {
                                        return;
                                    }
                                // This branch passes true for showPrompt regardless of force, so
                                // the reminder window never suppresses it.
                                case ShowUpdateInfoFirst:
                                    // 提示更新
                                    showUpdatePrompt(context, true);
                                    break;
                            }
                        }
                    } else {
                        // 不用更新
                        ApkFiles.clearApkFiles(context);
                        // No update: leftover .apk and .temp files are deleted just before this
                        // report.
                        if (callback != null) {
                            callback.onCheckResult(force);
                        }
                    }
                } else {
                    // Any status other than RESULT_OK counts as an error.
                    if (callback != null) {
                        callback.onCheckError();
                    }
                }
            }
        });
        checkTask.doExecute(new Void[0]);
    }

    /**
     * showPrompt set to true bypasses the reminder window. Together with a non-forced update, it
     * also means closing the dialog does not record a reminder time.
     */
    public void showUpdatePrompt(final Context context, final boolean showPrompt) {
        if (context != null) {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            // Forced-update state is read from prefs through the manager's context. Activity and
            // dialog checks use the context argument.
            boolean forceUpdate = ApkFiles.isForceUpdate(this.context);
            // hasApk is computed once below, when the dialog is built, so the button label and the
            // click action use that snapshot even if the file changes later.
            if (forceUpdate || showPrompt || ApkFiles.shouldRemindUpdate(context)) {
                // 安装更新
                final boolean hasApk = ApkFiles.hasValidApk(context);

                // 关闭对话框
                View.OnClickListener onClickCloseListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A forced update hands off to onUpdateConfirmed. A normal close records
                        // the reminder only for throttled prompts, so an explicitly requested
                        // prompt does not start the reminder window.
                        if (forceUpdate) {
                            if (callback != null) {
                                callback.onUpdateConfirmed();
                            }
                        } else {
                            if (!showPrompt) {
                                ApkFiles.saveRemindTime(context);
                            }
                        }
                        // A forced dialog is never dismissed here, so it stays up until the app
                        // acts.
                        if (!forceUpdate && dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };

                // 立即更新
                View.OnClickListener onClickUpdateListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a valid APK the download starts with showNotification set to
                        // false. With a valid APK the installer opens directly, and that first
                        // cancels the update notification.
                        if (!hasApk) {
                            // 下载新版本
                            downloadApk(false);
                        } else {
                            // 安装新版本
                            launchInstaller(createInstallIntent());
                        }
                        if (!forceUpdate && dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };

                String message = ApkFiles.getUpdatePrefs(this.context).getString("updateContent", "");
                String title = ApkFiles.getUpdatePrefs(this.context).getString("updateTitle", "");
                // 更新至
                String updateToVersion = ApkFiles.getUpdatePrefs(this.context).getString("versionName", "");
                // The Wi-Fi note is prepended only when the APK already exists, the update is not
                // forced and the config reports Wi-Fi-first downloading.
                if (hasApk && !forceUpdate && configProvider.isWifiDownloadFirst()) {
                    message = this.context.getString(R.string.prepareAPKWhenWifi) + message;
                }
                // Title fallback: with an empty title and version "3.1.0", updateTitle is
                // formatted with "3.1.0". With no version name either, a forced update uses
                // importantUpdate and any other uses updateToVersion.
                if (StringUtils.isBlank(title)) {
                    title = StringUtils.isBlank(updateToVersion) ? context.getString(forceUpdate ? R.string.importantUpdate : R.string.updateToVersion) : context.getString(R.string.updateTitle, updateToVersion);
                }
                String btnText = context.getString(hasApk ? R.string.installNow : R.string.updateNow);
                // The non-forced dialog is skipped when the saved version name is blank. Because
                // the getter defaults to "1.0.0", that happens only if a blank name was stored.
                if (!forceUpdate) {
                    if (!ApkFiles.isBlank(ApkFiles.getSavedVersionName(this.context))) {
                        dialog = createUpdateDialog(context, title, message, btnText, onClickUpdateListener, onClickCloseListener, true, null);
                    }
                } else {
                    // A forced dialog is not cancelable, which hides its close button, and its
                    // message is prefixed with forceUpdatePrompt.
                    dialog = createUpdateDialog(context, title, (context.getString(R.string.forceUpdatePrompt) + message), btnText, onClickUpdateListener, onClickCloseListener, false, null);
                }
            }
        }
    }

    /**
     * Inflates update_version_dialog, fills in the title, message and button text, wires the
     * listeners, shows the dialog and returns it. It returns null and shows nothing when there is
     * no usable context.
     */
    public static FeatureDialog createUpdateDialog(final Context context, CharSequence title, CharSequence message, CharSequence updateBtnText,
                                                   View.OnClickListener onClickUpdateListener, View.OnClickListener onClickCloseListener,
                                                   boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        if (context != null) {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return null;
            }
            // Also catches a themed wrapper around a finishing Activity, because the first check
            // sees only the wrapper's class.
            if ((context instanceof ContextThemeWrapper) && (((ContextThemeWrapper) context).getBaseContext() instanceof Activity) && ((Activity) ((ContextThemeWrapper) context).getBaseContext()).isFinishing()) {
                return null;
            }
        } else {
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.update_version_dialog, null);
        FeatureDialog dialog = new FeatureDialog(context, v);
        TextView version = (TextView) v.findViewById(R.id.updateVersionTitle);
        TextView content = (TextView) v.findViewById(R.id.updateVersionContent);
        TextView btn = (TextView) v.findViewById(R.id.updateVersionBtn);
        View closeBtn = v.findViewById(R.id.updateVersionCloseBtn);
        btn.setBackgroundDrawable(NeteaseMusicUtils.createRoundedSelector(context, NeteaseMusicUtils.dpToPx(10.0F), 0,
                -1161925, 0,
                -2736587));
        dialog.setCancelable(cancelable);
        // A non-cancelable dialog hides the close button and never gets the close listener.
        if (!cancelable) {
            closeBtn.setVisibility(View.GONE);
        } else {
            if (onClickCloseListener != null) {
                closeBtn.setOnClickListener(onClickCloseListener);
                if (cancelable) {
                    dialog.dismiss();
                }
            }
        }
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
        if (onClickUpdateListener != null) {
            btn.setOnClickListener(onClickUpdateListener);
        }
        version.setText(title);
        content.setText(message);
        btn.setText(updateBtnText);
        // The dialog is already visible when it returns, so callers only keep the reference for
        // later dismissal.
        dialog.show();
        return dialog;
    }

    /**
     * Starts or reuses the shared download. The task gets the saved update URL, the saved MD5 and
     * the temp file path, and its callback drives the notification and the UpdateCallback hooks.
     */
    public void downloadApk(final boolean showNotification) {
        if (downloadTask != null) {
            // A running download is not restarted. The started notification is posted again,
            // showNotification goes to setPaused, and the method returns.
            if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                showDownloadStarted();
                downloadTask.setPaused(showNotification);
                return;
            } else {
                downloadTask.cancel(true);
            }
        }
        downloadTask = new ApkDownloadTask(showNotification, context, ApkFiles.getUpdateUrl(context), ApkFiles.getSavedMd5(context),
                ApkFiles.getTempApkFile(context), new ApkDownloadTask.DownloadCallback() {
            @Override
            public void onStart() {
                // Notification updates are skipped once the task reports its context gone. The
                // UpdateCallback hook still fires.
                if (!isDownloadContextGone()) {
                    showDownloadStarted();
                }
                if (callback != null) {
                    callback.onDownloadStart();
                }
            }

            // This reads the static field, so it works only until clearDownloadTask resets it at
            // the end of onFinished.
            public boolean isDownloadContextGone() {
                return downloadTask.isContextGone();
            }

            @Override
            public void onProgress(int progress) {
                if (!isDownloadContextGone()) {
                    showDownloadProgress(progress);
                }
            }

            @Override
            public void onFinished(int result) {
                if (result == ApkDownloadTask.RESULT_OK) {
                    // When the context is gone, the install dialog is shown with showPrompt set to
                    // true.
                    if (isDownloadContextGone()) {
                        showUpdatePrompt(context, true);
                    }
                    // The argument means "context gone". While the context is still attached,
                    // false is passed, so the installer launches at once. Otherwise only a
                    // notification with an install intent is posted.
                    showDownloadComplete(isDownloadContextGone());
                    if (callback != null) {
                        callback.onDownloadSuccess();
                    }
                } else {
                    // After a failure with the context gone, the app falls back to a throttled
                    // prompt (showPrompt false), which offers the download again. Otherwise it
                    // posts a failure notification.
                    if (isDownloadContextGone()) {
                        showUpdatePrompt(context, false);
                    } else {
                        showDownloadFailed();
                    }
                    if (callback != null) {
                        callback.onDownloadFailed();
                    }
                }
                // This must stay last, because the isDownloadContextGone calls above dereference
                // the static task that this resets to null.
                clearDownloadTask();
            }
        });
        downloadTask.doExecute(new Void[0]);
    }

    /**
     * Detaching the context before dropping the reference keeps the finished task from holding it,
     * and the next downloadApk builds a fresh task.
     */
    private static void clearDownloadTask() {
        if (downloadTask != null) {
            // setContext(null) runs before the static field is reset.
            downloadTask.setContext(null);
        }
        downloadTask = null;
    }

    private void showDownloadProgress(int progress) {
        ensureNotificationSetup();

        notificationBuilder.setAutoCancel(false)
                .setContentTitle(context.getString(R.string.musicNewVersionChecked))
                .setContentText(getProgressText(progress))
                .setSmallIcon(configProvider.iconRes);

        // The maximum is fixed at 100, so progress is a percent. For 42 the bar is at 42 of 100,
        // and the text comes from appUpdatingText with "42%".
        notificationBuilder.setProgress(100, progress, false);

        notificationManager.notify(configProvider.notifyId, notificationBuilder.build());
    }

    private String getProgressText(int progress) {
        return context.getString(R.string.appUpdatingText, progress + "%");
    }

    /**
     * Posts the "ready to download" state. setProgress(0, 0, false) removes any progress bar left
     * from an earlier run.
     */
    private void showDownloadStarted() {
        ensureNotificationSetup();

        // Tapping the notification opens an empty intent, so it leads nowhere.
        final Intent emptyIntent = new Intent();
        pendingIntent = PendingIntent.getActivity(context, 0,
                emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentTitle(context.getString(R.string.musicNewVersionChecked))
                .setContentText(context.getString(R.string.appUpdatingReadyToDownload))
                .setTicker(context.getString(R.string.beginDownload))
                .setSmallIcon(configProvider.iconRes)
                .setContentIntent(pendingIntent)
                .setProgress(0, 0, false);
        notificationManager.notify(configProvider.notifyId, notificationBuilder.build());
    }

    /**
     * Each show and cancel method calls this first, because both fields start null.
     */
    private void ensureNotificationSetup() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
    }

    /**
     * The install intent becomes the notification's tap action, and auto-cancel removes the
     * notification once tapped.
     */
    private void showDownloadComplete(boolean showNotification) {
        ensureNotificationSetup();

        notificationBuilder.setAutoCancel(true).setDefaults(
                Notification.DEFAULT_SOUND).setSmallIcon(configProvider.iconRes);

        final Intent intent = createInstallIntent();
        pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (showNotification) {
            notificationBuilder.setTicker(context.getString(R.string.musicNewVersionChecked));
        } else {
            notificationBuilder.setTicker(context.getString(R.string.updateDownComplete));
        }
        notificationBuilder.setProgress(0, 0, false)
                .setContentTitle(context.getString(R.string.musicNewVersionChecked))
                .setContentText(context.getString(R.string.updateDownComplete));
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(configProvider.notifyId, notificationBuilder.build());
        // When showNotification is false the installer starts right away. launchInstaller cancels
        // this notification first.
        if (!showNotification) {
            launchInstaller(intent);
        }
    }

    private void showDownloadFailed() {
        ensureNotificationSetup();
        notificationBuilder.setContentTitle(context.getString(R.string.musicNewVersionChecked))
                .setContentText(context.getString(R.string.downloadFail))
                .setTicker(context.getString(R.string.downloadFail))
                .setSmallIcon(configProvider.iconRes).setProgress(0, 0, false);

        notificationManager.notify(configProvider.notifyId, notificationBuilder.build());
    }

    private void cancelNotification() {
        ensureNotificationSetup();
        notificationManager.cancel(configProvider.notifyId);
    }

    /**
     * The notification is cleared before starting. If no activity can handle the install intent,
     * the error is only printed.
     */
    private void launchInstaller(Intent intent) {
        cancelNotification();
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent points at the final .apk path from ApkFiles, not at the temp download file.
     */
    private Intent createInstallIntent() {
        Uri uri = Uri.fromFile(ApkFiles.getApkFile(context));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required because the context may not be an Activity, for example the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
