/*
 * Pairs a bitrate with a size; both are plain fields behind accessors that check nothing, so they
 * stay at zero until set.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

public class ProgramBitrateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int bitrate;
    private long size;

    public int getBitrate() {
        return bitrate;
    }

    public long getSize() {
        return size;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
