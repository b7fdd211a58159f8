package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.MusicInfo;

import java.io.Serializable;

/**
 * The few fields of a queued song that the play list sheet shows; small enough to cross the
 * service boundary in bulk.
 */
public class SimpleMusicInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String musicName;
    private String singerName;
    private PlayExtraInfo playExtraInfo;

    public SimpleMusicInfo(MusicInfo info) {
        this.id = info.getId();
        this.musicName = info.getMusicName();
        this.singerName = info.getSingerName();
        this.playExtraInfo = info.getMusicSource();
    }

    public long getId() {
        return id;
    }

    public PlayExtraInfo getPlayExtraInfo() {
        return playExtraInfo;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getSingerName() {
        return singerName;
    }
}
