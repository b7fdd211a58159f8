package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

/**
 * Why a track was recommended to the user, and the algorithm that chose it.
 */
public class UserTrackRcmdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String rcmdReason;
    private String rcmdAlg;

    /** Empty, for the API's JSON, which sets the reason and the algorithm by their setters. */
    public UserTrackRcmdInfo() {
    }

    public UserTrackRcmdInfo(String rcmdReason, String rcmdAlg) {
        this.rcmdReason = rcmdReason;
        this.rcmdAlg = rcmdAlg;
    }

    public String getRcmdReason() {
        return rcmdReason;
    }

    public void setRcmdReason(String rcmdReason) {
        this.rcmdReason = rcmdReason;
    }

    public String getRcmdAlg() {
        return rcmdAlg;
    }

    public void setRcmdAlg(String rcmdAlg) {
        this.rcmdAlg = rcmdAlg;
    }
}
