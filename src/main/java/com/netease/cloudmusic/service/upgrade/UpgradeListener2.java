/*
 * Receives the upgrade task's callbacks for preparation, download start, progress, completion and
 * errors.
 */
package com.netease.cloudmusic.service.upgrade;

public interface UpgradeListener2 {
    void onProgress(LocalMusicUpgradeTask task);
    void onError(LocalMusicUpgradeTask task, Throwable error);
    void onDownloadStart(LocalMusicUpgradeTask task);
    void onPrepare(LocalMusicUpgradeTask task);
    void onComplete(LocalMusicUpgradeTask task);
}
