/*
 * Carries one My Music row on top of the fields a PlayList already has: the row kind, a changed
 * flag, a download count, ordering and collapse flags, and the readings for the local-music scan,
 * match and upgrade. A row is built either empty with just its kind or by copying a list's display
 * fields. getDownloadState then turns the download count and the inherited track count into one of
 * three states.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.PlayList;

/**
 * A row of the My Music screen. type: 1 local music, 2 liked songs, 3 created list, 4 collected
 * list, 5 downloads, 6 radios, 7 recently played, 8 artists, 9 MVs, 1000 a section header.
 * progress counts the list's downloaded songs; the local-music row also shows how far the scan,
 * the match and the upgrade of its files have got.
 */
public class MyMusicEntry extends PlayList {
    private static final long serialVersionUID = 1L;

    /**
     * These three values are compared only with each other and with what getDownloadState returns;
     * their numbers carry no meaning in this class.
     */
    public static final int DOWNLOAD_STATE_ALL = 68;
    public static final int DOWNLOAD_STATE_NONE = 69;
    public static final int DOWNLOAD_STATE_PART = 70;

    private int type;
    private boolean update;
    private int progress;
    private int order;
    private boolean needCollapsed;
    private boolean refreshImported;
    private boolean match;
    private String autoScanMusicCount;
    private int currentProgress;
    private int currentMax;
    private String localMusicMatchProcess;
    private String localMusicUpgradeProcess;

    /**
     * Only the kind is set here, so every inherited PlayList field keeps its default: id and track
     * count are zero and the name is null. getDownloadState gives DOWNLOAD_STATE_NONE until
     * progress is set.
     */
    public MyMusicEntry(int type) {
        this.type = type;
    }

    /**
     * A row for the given list; update marks that it changed since last seen.
     */
    public MyMusicEntry(PlayList playList, boolean update, int type) {
        // Copies each listed field through the inherited setters. The fields of this class other
        // than type and update keep their defaults, so progress starts at 0. A null playList
        // throws a NullPointerException at the first getter call.
        this.type = type;
        this.update = update;
        setId(playList.getId());
        setName(playList.getName());
        setCoverDocId(playList.getCoverDocId());
        setCoverUrl(playList.getCoverUrl());
        setMusicCount(playList.getMusicCount());
        setCreateUser(playList.getCreateUser());
        setSubscribed(playList.isSubscribed());
        setPrivacy(playList.getPrivacy());
        setHighQuality(playList.isHighQuality());
        setSpecialType(playList.getSpecialType());
        setTrackNumberUpdateTime(playList.getTrackNumberUpdateTime());
        setTrackUpdateTime(playList.getTrackUpdateTime());
        setUpdateTime(playList.getUpdateTime());
    }

    /**
     * DOWNLOAD_STATE_NONE when no song of the list is downloaded, DOWNLOAD_STATE_ALL when every
     * one is, else DOWNLOAD_STATE_PART.
     */
    public int getDownloadState() {
        // This check comes first, so a count of zero or below is NONE whatever the track count;
        // progress 0 with 10 songs gives NONE.
        if (progress <= 0) {
            return DOWNLOAD_STATE_NONE;
        }
        // Progress of 10 or 12 on a 10-song list gives ALL, and 4 of 10 gives PART; an empty list
        // with any positive progress also gives ALL, since that count reaches 0.
        return progress >= getMusicCount() ? DOWNLOAD_STATE_ALL : DOWNLOAD_STATE_PART;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isNeedCollapsed() {
        return needCollapsed;
    }

    public void setNeedCollapsed(boolean needCollapsed) {
        this.needCollapsed = needCollapsed;
    }

    public boolean isRefreshImported() {
        return refreshImported;
    }

    public void setRefreshImported(boolean refreshImported) {
        this.refreshImported = refreshImported;
    }

    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public String getAutoScanMusicCount() {
        return autoScanMusicCount;
    }

    public void setAutoScanMusicCount(String autoScanMusicCount) {
        this.autoScanMusicCount = autoScanMusicCount;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public int getCurrentMax() {
        return currentMax;
    }

    public void setCurrentMax(int currentMax) {
        this.currentMax = currentMax;
    }

    public String getLocalMusicMatchProcess() {
        return localMusicMatchProcess;
    }

    public void setLocalMusicMatchProcess(String localMusicMatchProcess) {
        this.localMusicMatchProcess = localMusicMatchProcess;
    }

    public String getLocalMusicUpgradeProcess() {
        return localMusicUpgradeProcess;
    }

    public void setLocalMusicUpgradeProcess(String localMusicUpgradeProcess) {
        this.localMusicUpgradeProcess = localMusicUpgradeProcess;
    }
}
