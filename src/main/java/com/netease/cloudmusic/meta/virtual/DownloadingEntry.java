/*
 * Snapshots one item of the downloads list, keyed by an Identifier built from the type and id
 * passed in. The constructor copies state, fail reason, file size and time from the
 * LocalMusicInfo, LocalProgram or LocalMV it wraps. Progress comes only from the caller. After
 * construction the setters change only this entry's own fields; the wrapped item is kept as is and
 * is not written to.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

/**
 * A row of the downloads in progress: the song (type 1, a LocalMusicInfo), program (2, a
 * LocalProgram) or MV (3, a LocalMV) with its state, bytes done and size. The state, fail reason,
 * size and time start from what the item itself holds.
 */
public class DownloadingEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is final, so an entry's kind and id never change; getType reads the kind from here.
     */
    private final Identifier identifier;
    private final Serializable downloadingRes;
    private int state;
    private int downloadFailReason;
    private long progress;
    private long fileSize;
    private long time;

    public DownloadingEntry(long id, int type, Serializable downloadingRes, long progress) {
        this.identifier = new Identifier(type, id);
        this.downloadingRes = downloadingRes;
        this.progress = progress;
        // The type argument is never compared with the object's class, so the two can disagree. An
        // object of none of the three classes leaves state, fail reason, size and time at 0.
        if (downloadingRes instanceof LocalMusicInfo) {
            LocalMusicInfo music = (LocalMusicInfo) downloadingRes;
            state = music.getState();
            downloadFailReason = music.getFailReason();
            fileSize = music.getCurrentfilesize();
            time = music.getTime();
        } else if (downloadingRes instanceof LocalProgram) {
            LocalProgram program = (LocalProgram) downloadingRes;
            state = program.getState();
            downloadFailReason = program.getDownloadFailReason();
            // A program with no main song gets size 0 instead of failing on the null.
            fileSize = program.getMainSong() != null ? program.getMainSong().getCurrentfilesize() : 0;
            time = program.getTime();
        } else if (downloadingRes instanceof LocalMV) {
            LocalMV mv = (LocalMV) downloadingRes;
            state = mv.getState();
            downloadFailReason = mv.getDownloadFailReason();
            fileSize = mv.getCurrentFileSize();
            time = mv.getTime();
        }
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public int getType() {
        return identifier.type;
    }

    public Serializable getDownloadingRes() {
        return downloadingRes;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDownloadFailReason() {
        return downloadFailReason;
    }

    public void setDownloadFailReason(int downloadFailReason) {
        this.downloadFailReason = downloadFailReason;
    }

    public long getProgress() {
        return progress;
    }

    /**
     * Progress is never read from the wrapped item; it is only what the caller passes in or sets
     * here.
     */
    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Time has no setter, so it keeps the value copied from the item at construction.
     */
    public long getTime() {
        return time;
    }
}
