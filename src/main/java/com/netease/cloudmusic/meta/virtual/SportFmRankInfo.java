/*
 * Holds a song's name, its artist and the average steps per minute taken while it played, and
 * orders instances by that step rate from highest to lowest, so a sorted list starts with the
 * fastest song.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

/**
 * One song of a run with the steps per minute taken while it played; sorts fastest first.
 */
public class SportFmRankInfo implements Serializable, Comparable<SportFmRankInfo> {
    private static final long serialVersionUID = 1L;

    private String musicName;
    private String artistName;
    private int averageStepRatePerMinute;

    public SportFmRankInfo(String musicName, String artistName, int averageStepRatePerMinute) {
        this.musicName = musicName;
        this.artistName = artistName;
        this.averageStepRatePerMinute = averageStepRatePerMinute;
    }

    public int getAverageStepRatePerMinute() {
        return averageStepRatePerMinute;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getArtistName() {
        return artistName;
    }

    @Override
    public int compareTo(SportFmRankInfo another) {
        // The arguments are swapped to reverse the natural order: this at 180 against another at
        // 160 gives compare(160, 180) = -1, so 180 sorts first.
        return Integer.compare(another.averageStepRatePerMinute, averageStepRatePerMinute);
    }
}
