/*
 * Extends the inherited Profile with data about a friend on an outside service: that service's
 * type code, the nickname there, and the reason text returned by getReason. The class only holds
 * and returns these three fields.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.Profile;

public class ExternalFriend extends Profile {
    private static final long serialVersionUID = 1L;

    private int externalType;
    private String externalNickname;
    private String reason;

    public int getExternalType() {
        return externalType;
    }

    public String getExternalNickname() {
        return externalNickname;
    }

    /**
     * Why the friend is suggested.
     */
    public String getReason() {
        return reason;
    }

    public void setExternalType(int externalType) {
        this.externalType = externalType;
    }

    public void setExternalNickname(String externalNickname) {
        this.externalNickname = externalNickname;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
