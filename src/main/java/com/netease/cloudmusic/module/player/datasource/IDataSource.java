/*
 * Defines the contract that player code reads audio bytes through, where read and seek return
 * negative status codes in place of byte counts or positions.
 */
package com.netease.cloudmusic.module.player.datasource;

import com.netease.cloudmusic.meta.MusicInfo;

public interface IDataSource extends Cloneable {
    /**
     * All codes are negative so they can share a return value with non-negative counts and
     * offsets; READ_FAIL and SEEK_FAIL are both -1.
     */
    int READ_FAIL = -1;
    int READ_COMPLETE = -2;
    int READ_ING = -3;
    int READ_NONE = -4;
    int READ_ABORT = -5;
    int SEEK_FAIL = -1;

    IDataSource clone();

    long getMusicInfoId();

    long read(byte[] buff, long offset);

    long seek(long offset, int whence);

    boolean canFastSeek();

    void close();

    void abortRead();

    long getSize();

    String getUri();

    void setUri(String uri);

    MusicInfo getMusicInfo();
}
