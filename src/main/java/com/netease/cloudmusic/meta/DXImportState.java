/*
 * Holds where imports of playlists from three outside sources stand, as plain fields with setters
 * and a few getters. Each source has its own group of fields: a state, a count of playlists added,
 * a maximum playlist count, a progress value and a flag for going over a limit. Beside them sit
 * the state and type of the last import, a flag for illegal form data and a failure reason.
 * Nothing is checked or derived: each setter stores its argument as given.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

/**
 * The serialVersionUID is kept at 1 so that copies written earlier still load after compatible
 * changes, such as added fields.
 */
public class DXImportState implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The per-source states and the last-import state are plain ints, and no range is checked
     * here. Their meaning lies with whoever sets them.
     */
    private int doubanImportState;
    private int xiamiImportState;
    private int duomiImportState;
    private int lastImportState;
    private int lastImportType;
    private int duomiAddedPlayListNum;
    private int duomiMaxPlayListCount;
    private int duomiProgress;
    private int xiamiAddedPlayListNum;
    private int xiamiMaxPlayListCount;
    private int xiamiProgress;
    /**
     * Flags start false and counts start at 0 until set, because no constructor is declared and
     * Java defaults apply.
     */
    private boolean formDataIllegal;
    private boolean duomiExceedLimit;
    private boolean xiamiExceedLimit;
    private int doubanAddedPlayListNum;
    private int doubanMaxPlayListCount;
    private int doubanProgress;
    private boolean doubanExceedLimit;
    /**
     * Null until setFailReaon stores a text; getFailReaon hands it back unchanged.
     */
    private String failReaon;

    public void setDoubanImportState(int doubanImportState) {
        this.doubanImportState = doubanImportState;
    }

    public void setXiamiImportState(int xiamiImportState) {
        this.xiamiImportState = xiamiImportState;
    }

    public void setDuomiImportState(int duomiImportState) {
        this.duomiImportState = duomiImportState;
    }

    public int getDoubanImportState() {
        return doubanImportState;
    }

    public int getXiamiImportState() {
        return xiamiImportState;
    }

    public int getDuomiImportState() {
        return duomiImportState;
    }

    public void setLastImportState(int lastImportState) {
        this.lastImportState = lastImportState;
    }

    public void setLastImportType(int lastImportType) {
        this.lastImportType = lastImportType;
    }

    public void setDuomiAddedPlayListNum(int duomiAddedPlayListNum) {
        this.duomiAddedPlayListNum = duomiAddedPlayListNum;
    }

    public void setDuomiMaxPlayListCount(int duomiMaxPlayListCount) {
        this.duomiMaxPlayListCount = duomiMaxPlayListCount;
    }

    public void setDuomiProgress(int duomiProgress) {
        this.duomiProgress = duomiProgress;
    }

    public void setXiamiAddedPlayListNum(int xiamiAddedPlayListNum) {
        this.xiamiAddedPlayListNum = xiamiAddedPlayListNum;
    }

    public void setXiamiMaxPlayListCount(int xiamiMaxPlayListCount) {
        this.xiamiMaxPlayListCount = xiamiMaxPlayListCount;
    }

    public void setXiamiProgress(int xiamiProgress) {
        this.xiamiProgress = xiamiProgress;
    }

    public void setFormDataIllegal(boolean formDataIllegal) {
        this.formDataIllegal = formDataIllegal;
    }

    public void setDuomiExceedLimit(boolean duomiExceedLimit) {
        this.duomiExceedLimit = duomiExceedLimit;
    }

    public void setXiamiExceedLimit(boolean xiamiExceedLimit) {
        this.xiamiExceedLimit = xiamiExceedLimit;
    }

    public void setDoubanAddedPlayListNum(int doubanAddedPlayListNum) {
        this.doubanAddedPlayListNum = doubanAddedPlayListNum;
    }

    public void setDoubanMaxPlayListCount(int doubanMaxPlayListCount) {
        this.doubanMaxPlayListCount = doubanMaxPlayListCount;
    }

    public void setDoubanProgress(int doubanProgress) {
        this.doubanProgress = doubanProgress;
    }

    public void setDoubanExceedLimit(boolean doubanExceedLimit) {
        this.doubanExceedLimit = doubanExceedLimit;
    }

    public void setFailReaon(String failReaon) {
        this.failReaon = failReaon;
    }

    public String getFailReaon() {
        return failReaon;
    }
}
