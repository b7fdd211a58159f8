/*
 * Holds exercise figures: calories, step count and duration, together with the bpmPic picture and
 * a share url. All of them go through plain accessors that do no checks.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class SportFM implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A float, so fractional calories are kept. Any rounding for display is left to callers.
     */
    private float calorie;
    private int steps;
    private String bpmPic;
    private String shareUrl;
    /**
     * A long with no unit fixed in this class. The setter accepts any value, including negatives.
     */
    private long duration;

    public float getCalorie() {
        return calorie;
    }

    public int getSteps() {
        return steps;
    }

    public String getBpmPic() {
        return bpmPic;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setCalorie(float calorie) {
        this.calorie = calorie;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setBpmPic(String bpmPic) {
        this.bpmPic = bpmPic;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
