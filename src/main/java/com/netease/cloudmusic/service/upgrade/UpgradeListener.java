package com.netease.cloudmusic.service.upgrade;

import com.netease.cloudmusic.meta.MusicInfo;

/**
 * Steps of matching (and upgrading) one local song against the server.
 */
public interface UpgradeListener {
    void onCheckStart();

    void onCheckFinished();

    void onDownloadStart();

    void onDownloadFinished();

    void onUpgradeStart(Long current, Long upgrade);

    void onUpgradeDone();

    /**
     * @param status 1 matched, 0 nothing better found, -1 failed
     */
    void onMusicMatched(long status, MusicInfo musicInfo);
}
