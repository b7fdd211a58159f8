package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

/**
 * The answer to a request for a file's url: code 200 is granted, -103 over the download quota,
 * -105 must be paid for (fee).
 */
public class UrlInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int code;
    private boolean free;
    private int fee;

    public int getCode() {
        return code;
    }

    public boolean isFree() {
        return free;
    }

    public int getFee() {
        return fee;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }
}
