package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.MV;

import java.util.Map;

/**
 * The thank-you video of a reward, which comes with its urls by resolution (brs) instead of
 * being asked for.
 */
public class RewardMV extends MV {
    private static final long serialVersionUID = 1L;

    private Map<Integer, String> brs;

    public Map<Integer, String> getBrs() {
        return brs;
    }

    public void setBrs(Map<Integer, String> brs) {
        this.brs = brs;
    }
}
