/*
 * Hooks that UpdateManager calls after a version check, a forced-update confirmation, and a
 * download's start, success or failure.
 */
package com.netease.cloudmusic.module.update;

public interface UpdateCallback {
    void onCheckResult(boolean toast);
    void onUpdateConfirmed();
    void onCheckError();
    void onDownloadStart();
    void onDownloadSuccess();
    void onDownloadFailed();
}
