package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Handed between the sport radio screen and the play service: either the songs kept for playing
 * offline, or, when a run ends, its steps, start time, the songs liked on the way and the songs
 * ranked by pace.
 */
public class DataForSportRadio implements Serializable {
    private static final long serialVersionUID = 1L;

    private int totalSteps;
    private long startTime;
    private ArrayList<Long> listenedMusicIds;
    private ArrayList<SportFmRankInfo> sportFmRankInfos;
    private List<LocalMusicInfo> offlineMusics;

    public DataForSportRadio(List<LocalMusicInfo> offlineMusics) {
        this.offlineMusics = offlineMusics;
    }

    public DataForSportRadio(int totalSteps, long startTime, ArrayList<Long> listenedMusicIds,
                             ArrayList<SportFmRankInfo> sportFmRankInfos) {
        this.totalSteps = totalSteps;
        this.startTime = startTime;
        this.listenedMusicIds = listenedMusicIds;
        // a copy: the run's own list is cleared as soon as the run is handed over
        this.sportFmRankInfos = new ArrayList<SportFmRankInfo>(sportFmRankInfos);
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public long getStartTime() {
        return startTime;
    }

    public ArrayList<Long> getListenedMusicIds() {
        return listenedMusicIds;
    }

    public ArrayList<SportFmRankInfo> getSportFmRankInfos() {
        return sportFmRankInfos;
    }

    public List<LocalMusicInfo> getOfflineMusics() {
        return offlineMusics;
    }
}
